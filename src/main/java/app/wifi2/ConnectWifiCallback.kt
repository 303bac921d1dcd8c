/*
 * Tracks one Wi-Fi connection request through ConnectivityManager callbacks. onAvailable waits
 * three seconds and then binds the process to the new network. onLost and onUnavailable unregister
 * the callback and clear the binding. Each of these paths goes through finishConnection, which
 * posts a not-connected WifiStateInfo to the shared LiveData, and the result listener hears at
 * most one outcome.
 */
package app.wifi2

import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.MutableLiveData
import app.wifi2.WifiStateInfo as WifiState
import com.dravifen.CiscoLogger as AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 连接Wi-Fi用的回调
 */
class ConnectWifiCallback(
    private val connectivityManager: ConnectivityManager,
    private val wifiState: MutableLiveData<WifiState>,
    private var ssid: String? = null,
    private var connectResultListener: WifiConnector.ConnectResultListener? = null
) : ConnectivityManager.NetworkCallback() {

    /**
     * The callback is unregistered only on failure, so after success it stays registered and can
     * still get onLost. Passing null to bindProcessToNetwork removes any process binding.
     */
    fun finishConnection(success: Boolean, network: Network?) {
        if (!success) connectivityManager.unregisterNetworkCallback(this)
        connectivityManager.bindProcessToNetwork(network)
        wifiState.postValue(WifiState(false))
    }

    override fun onAvailable(network: Network) {
        val connectWifiInfo = "connectWifiQ onAvailable ssid=$ssid currentSSID= ${WifiConnector.getCurrentSsid()}"
        AppLogger.logDebug(ConnectWifiCallback::class.java.simpleName, connectWifiInfo)
        if (ssid == null) return
        // The 3000 ms wait runs off the callback thread, which is why finishConnection uses
        // postValue rather than setting the value directly.
        CoroutineScope(Dispatchers.Default).launch {
            delay(3000L)
            finishConnection(true, network)
            notifyConnectResult(true)
        }
    }

    override fun onLost(network: Network) {
        val onLost = "connectWifiQ onLost ssid=$ssid"
        AppLogger.logDebug(ConnectWifiCallback::class.java.simpleName, onLost)
        finishConnection(false, null)
    }

    override fun onUnavailable() {
        val onUnavailable = "connectWifiQ onUnavailable ssid=$ssid"
        AppLogger.logDebug(ConnectWifiCallback::class.java.simpleName, onUnavailable)
        finishConnection(false, null)
        notifyConnectResult(false)
    }

    fun notifyConnectResult(success: Boolean) {
        // 保证其只被调用一次
        connectResultListener?.connectResult(success)
        connectResultListener = null
    }
}
