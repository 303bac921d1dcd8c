/*
 * Checks that ReactCisco.runWhenReady holds a block until JavaScript calls notifyReactReady, and
 * then runs it on the main thread. It also checks that a block given afterwards runs without
 * waiting. The static ready flag is reset by reflection first, so the result does not depend on
 * the order in which tests run.
 */
package com.beltaro.common.react

import android.os.Looper
import host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReactCiscoTest {

    private val js = JsHost {}

    @Test
    fun aWaiterRunsOnTheMainThreadOnlyOnceJavaScriptIsReadyAndLaterOnesPassAtOnce() {
        // The flag belongs to the process; earlier tests in this JVM may have set it.
        ReactCisco::class.java.getDeclaredField("isTheReactNativeReady").apply { isAccessible = true }.setBoolean(null, false)
        val ran = mutableListOf<String>()
        ReactCisco.runWhenReady { ran.add("first on ${Thread.currentThread() == Looper.getMainLooper().thread}") }
        js.pump(500)
        assertEquals(emptyList<String>(), ran)

        js.call("ReactCisco", "notifyReactReady", JSONArray())
        // Waits up to 1000 ms for the held block to run.
        js.pump(1000) { ran.size == 1 }
        ReactCisco.runWhenReady { ran.add("second") }
        js.pump(1000) { ran.size == 2 }
        assertEquals(listOf("first on true", "second"), ran)
    }
}
