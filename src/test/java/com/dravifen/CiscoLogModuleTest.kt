/*
 * Drives the log module from JavaScript: turns file logging on, writes long and secret-bearing
 * messages, exports the log file, and checks how lines were cut and masked.
 */
package com.dravifen

import host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CiscoLogModuleTest {

    private val js = JsHost {}

    /**
     * Pumps for 200 without waiting for the call to settle.
     */
    private fun log(method: String, vararg args: Any?) {
        js.call("CiscoLog", method, JSONArray(args.toList()))
        js.pump(200)
    }

    /** The lines of the exported file that [tag] wrote, without their time. */
    private fun exported(tag: String): List<String> {
        val call = js.call("CiscoLog", "exportFileLog", JSONArray())
        js.pump(1000) { call.settled }
        // Keeps the lines written under the tag and drops everything up to and including "/tag: ".
        return File(call.result!!.getString("resolve")).readLines().filter { "/$tag: " in it }.map { it.substringAfter("/$tag: ") }
    }

    @Test
    fun longMessagesAreCutAtNewlinesAndEvery4000CharsAndSecretsMasked() {
        // Registers 100,000 total, free and available blocks for the files directory before
        // logging starts.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 100_000, 100_000, 100_000)
        log("setFileLoggable", true)
        log("i", "Long", "a".repeat(9000))
        log("i", "Long", "b".repeat(10) + "\n" + "c".repeat(4500))
        log("security", "Sec", "{\"wpa-psk\": \"k3y\"} login?user=admin&password=pw1")
        log("security", "Sec", "{'access-key-secret': 'abc-123'}")

        // 9000 a's give 4000, 4000 and 1000; the second message is cut at its newline into 10 b's,
        // and its 4500 c's give 4000 and 500.
        assertEquals(listOf(4000, 4000, 1000, 10, 4000, 500), exported("Long").map { it.length })
        assertEquals(listOf("{\"wpa-psk\": \"******\"} login?user=admin&password=******", "{'access-key-secret': '******'}"), exported("Sec"))
    }
}
