/*
 * Checks that with no active network WiFiService answers an empty subnet mask and gateway and
 * false for wired Ethernet. It also checks that asking repeatedly registers no more network
 * callbacks than loading the module did.
 */
package com.beltaro.service.wifi

import android.net.ConnectivityManager
import host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WiFiServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val js = JsHost {}

    /**
     * Calls a method with no arguments and pumps up to 1000 until it settles; the !! fails when it
     * never does.
     */
    private fun ask(method: String): Any? {
        val call = js.call("WiFiService", method, JSONArray())
        js.pump(1000) { call.settled }
        return call.result!!.get("resolve")
    }

    @Test
    fun withoutANetworkTheFactsAreEmptyAndAskingRegistersNoMoreNetworkCallbacks() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // The module is loaded first, so the callbacks it registers on load are part of the
        // baseline count.
        js.module("WiFiService")
        val callbacks = connectivity.networkCallbacks.size
        connectivity.setActiveNetworkInfo(null)
        // Asking three times shows that repeated asks add no callbacks.
        repeat(3) {
            assertEquals("", ask("getSubnetMask"))
            assertEquals("", ask("getGatewayIpAddress"))
        }
        assertEquals(false, ask("isWiredEthernetConnected"))
        assertEquals(callbacks, connectivity.networkCallbacks.size)
    }
}
