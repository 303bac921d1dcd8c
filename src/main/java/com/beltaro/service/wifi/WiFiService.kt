/*
 * Bridges Wi-Fi and wired network queries and actions to React Native as the WiFiService module.
 * Most Wi-Fi work goes through one WifiConnector built from the React context. The Ethernet
 * address is read directly from Java network interfaces, and the Ethernet state comes from the
 * ConnectivityManager that WifiConnector exposes. None of these methods rejects its promise.
 */
package com.beltaro.service.wifi

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Settings
import app.wifi2.WifiConnector
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dravifen.CiscoLogger as Logger
import java.net.NetworkInterface
import java.util.Collections

class WiFiService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    var wifiManageUtil : WifiConnector = WifiConnector(reactContext)

    override fun getName(): String {
        return "WiFiService"
    }

    @ReactMethod
    fun getSubnetMask(promise: Promise) {
        // An empty string means the value is unavailable.
        promise.resolve(wifiManageUtil.getSubnetMask() ?: "")
    }

    @ReactMethod
    fun getGatewayIpAddress(promise: Promise) {
        promise.resolve(wifiManageUtil.getGatewayAddress() ?: "")
    }

    @ReactMethod
    fun getCurrentSSID(promise: Promise) {
        promise.resolve(WifiConnector.getCurrentSsid())
    }

    @ReactMethod
    fun connectSSID(ssid: String, password: String, connectAction: Int, promise: Promise) {
        // The promise is resolved inside the listener callback with the connect result, not when
        // this method returns.
        wifiManageUtil.connectWifi(ssid, password, connectAction, object : WifiConnector.ConnectResultListener {
            override fun connectResult(result: Boolean) {
                promise.resolve(result)
            }
        })
    }

    @ReactMethod
    fun cancelSSIDRequest() {
        wifiManageUtil.cancelConnect()
    }

    @ReactMethod
    fun goToWiFiSettingPage() {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        // The intent is started from the application context rather than an Activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        reactApplicationContext.startActivity(intent)
    }

    @ReactMethod
    fun getEthernetIPAddress(promise: Promise) {
        var strAddress = ""
        try {
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.displayName.contains("eth", ignoreCase = true)) {
                    for (address in Collections.list(networkInterface.inetAddresses)) {
                        if (!address.isLoopbackAddress) {
                            // A null host address becomes ":", which the colon test below then
                            // rejects.
                            val hostAddress = address.hostAddress ?: ":"
                            // keep IPv4 addresses only
                            if (hostAddress.indexOf(':') < 0) {
                                strAddress = hostAddress
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are only logged, and the promise still resolves with any address found before
            // the failure, or with an empty string.
            Logger.logError(WiFiService::class.java.simpleName, "try getEthernetIPAddress failed with error $e")
        }

        promise.resolve(strAddress)
    }

    @ReactMethod
    fun isWiredEthernetConnected(promise: Promise) {
        val connectivityManager: ConnectivityManager = wifiManageUtil.connectivityManager
        val network: Network? = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        // Resolves false when there is no active network or its capabilities are unavailable.
        promise.resolve(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))

    }
}
