package com.beltaro.features.main.activity

import android.content.Intent
import com.beltaro.features.common.StartupActivity
import host.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A notification tap goes to the main screen when it is alive, else to the launcher. */
@RunWith(RobolectricTestRunner::class)
class PushTapRoutingTest {

    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<JSONObject>()
    private val js = JsHost { if (it.has("event")) events.add(it) }

    /** Taps a notification carrying [lastUpdated]; returns the intent the trampoline started. */
    private fun tap(lastUpdated: String): Intent {
        val tap = Intent(context, PushNotificationActivity::class.java).putExtra("lastUpdated", lastUpdated)
        val trampoline = Robolectric.buildActivity(PushNotificationActivity::class.java, tap).setup().get()
        assertTrue(trampoline.isFinishing)
        return shadowOf(context).nextStartedActivity
    }

    private fun pushesToJs() = events.filter { it.getString("event") == "onNewPushNotificationArrived" }
        .map { it.getJSONObject("data").getString("lastUpdated") }

    @Test
    fun theTapGoesToTheLiveMainScreenElseToTheLauncherAndReachesJsOnce() {
        js.call("ReactCisco", "notifyReactReady", JSONArray())
        // Main screen gone.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        js.pump(300)
        events.clear()
        val toLauncher = tap("100")
        assertEquals(StartupActivity::class.java.name, toLauncher.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, toLauncher.flags)
        assertEquals("100", toLauncher.getStringExtra("lastUpdated"))

        // The launcher opens the main screen without the extras; they come from the trampoline.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        js.pump(600)
        assertEquals(listOf("100"), pushesToJs())

        // Main screen alive: the tap comes back to it, and each resume posts a tap once.
        val toMain = tap("200")
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        main.pause().resume()
        js.pump(600)
        main.pause().resume()
        js.pump(600)
        assertEquals(listOf("100", "200"), pushesToJs())
    }
}
