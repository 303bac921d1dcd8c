package com.beltaro.service.wifi

import android.net.ConnectivityManager
import app.wifi2.WifiConnector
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

    private fun ask(method: String): Any? {
        val call = js.call("WiFiService", method, JSONArray())
        js.pump(1000) { call.settled }
        return call.result!!.get("resolve")
    }

    @Test
    fun withoutANetworkTheFactsAreEmptyAndAskingRegistersNoMoreNetworkCallbacks() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        js.module("WiFiService")
        val callbacks = connectivity.networkCallbacks.size
        connectivity.setActiveNetworkInfo(null)
        repeat(3) {
            assertEquals("", ask("getSubnetMask"))
            assertEquals("", ask("getGatewayIpAddress"))
        }
        assertEquals(false, ask("isWiredEthernetConnected"))
        assertEquals(callbacks, connectivity.networkCallbacks.size)
    }

    @Test
    fun prefixLengthsGiveTheirNetmasks() {
        val connector = WifiConnector(context)
        assertEquals(
            listOf("0.0.0.0", "128.0.0.0", "255.255.240.0", "255.255.255.254", "255.255.255.255"),
            listOf(0, 1, 20, 31, 32).map { connector.prefixToNetmask(it) }
        )
    }
}
