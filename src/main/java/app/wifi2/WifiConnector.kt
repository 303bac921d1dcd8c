/*
 * Connects the device to a requested Wi-Fi network and reports the outcome through a
 * ConnectResultListener; it also reads the current SSID, the IPv4 default gateway and the subnet
 * mask. connectWifi answers at once when Wi-Fi is off or the SSID already matches. Otherwise
 * connectWifiByAction builds a fresh ConnectWifiCallback and chooses a path: a network request
 * (WifiNetworkSpecifier on Android 10+, a legacy WifiConfiguration below that), the system Wi-Fi
 * settings screen, or posting the credentials to WifiStateHolder's event channel. Except on the
 * event-channel path, a window-focus observer then compares the current SSID once the window
 * regains focus. Each new attempt replaces the previous callback and focus observer.
 */
package app.wifi2

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.MediatorLiveData
import com.beltaro.MainApplication
import com.beltaro.R
import com.dravifen.CiscoLogger as AppLogger
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.blockui.WindowFocusObservable

class WifiConnector(private var context: Context) {

    companion object {
        private val TAG = WifiConnector::class.java.simpleName
        var fallbackEnabled = true

        /**
         * Works without an instance by using the application context; returns null when Wi-Fi is
         * disabled or the platform reports "<unknown ssid>", otherwise the SSID with every double
         * quote removed, so "\"Office\"" becomes Office.
         */
        fun getCurrentSsid(): String? {
            val wifiManager =
                MainApplication.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var currentSsid: String? = null
            if (wifiManager.isWifiEnabled) {
                val ssid = wifiManager.connectionInfo.ssid
                if (ssid != "<unknown ssid>") {
                    currentSsid = ssid!!.replace("\"", "")
                }
            }
            return currentSsid
        }
    }

    /**
     * Selects which security fields createWifiConfig fills in; WIFI_CIPHER_NO_PASS has no branch
     * there, so with a non-null password the config is returned unchanged.
     */
    enum class CipherType {
        WIFI_CIPHER_WEP, WIFI_CIPHER_WPA, WIFI_CIPHER_NO_PASS
    }

    /**
     * On the pre-Android-10 path this is called from an IO coroutine, so implementations must not
     * assume the main thread.
     */
    interface ConnectResultListener {
        fun connectResult(connectResult: Boolean);
    }

    /**
     * Handed to both ConnectWifiCallback instances; this class never reads it itself.
     */
    private val stateLiveData = MediatorLiveData<WifiStateInfo>()

    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Registered as the default network callback only on Android 10+, then unregistered and nulled
     * the first time the specifier path runs, so that happens at most once per instance.
     */
    private var defaultCallback: ConnectWifiCallback? = null
    /**
     * Replaced on every connection attempt; cancelConnect and the focus observer report through
     * whichever callback is current.
     */
    private var connectCallback: ConnectWifiCallback? = null

    /**
     * Non-null only while an attempt is waiting for the window to regain focus.
     */
    private var stateObserver: Observer? = null
    private lateinit var wifiManager: WifiManager

    init {
        defaultCallback = ConnectWifiCallback(connectivityManager, stateLiveData)
        //只针对Android10以上的进行初始化DefaultNetworkCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectivityManager.registerDefaultNetworkCallback(defaultCallback!!)
        }
        wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Enables the saved configuration only if exactly one matches the quoted SSID; with none, or
     * with duplicates, conf is added as a new network. For example, two saved entries for "Lab"
     * clear existConf, so a new entry is added.
     */
    private fun reconnectWithConfig(ssid: String, conf: WifiConfiguration?) {
        val configs = wifiManager.configuredNetworks
        var found = false
        var existConf: WifiConfiguration? = null
        // 找出已有ssid的WifiConfiguration
        for (i in configs) {
            if (i.SSID == "\"" + ssid + "\"") {
                // A second match makes the choice ambiguous, so the match is discarded and the
                // scan stops.
                if (found) {
                    existConf = null
                    break
                }
                existConf = i
                found = true
            }
        }
        val disconnected = wifiManager.disconnect()
        Log.d(TAG, "addOrEnableNetwork disconnect result=$disconnected")
        if (existConf != null) {
            val success = wifiManager.enableNetwork(existConf.networkId, false)
            Log.d(TAG, "addOrEnableNetwork enableNetwork status enable=$success")
        } else {
            // addNetwork returns -1 on failure; the following enableNetwork then fails too, and
            // both results are only logged.
            val netID = wifiManager.addNetwork(conf)
            Log.d(TAG, "addOrEnableNetwork netID=$netID")
            val success = wifiManager.enableNetwork(netID, false)
            Log.d(TAG, "addOrEnableNetwork enableNetwork status enable=$success")
        }
        // The order disconnect, enable (without disabling other networks), then reconnect makes
        // the device leave its current network before it reassociates.
        wifiManager.reconnect()
    }

    /**
     * Mutates and returns the same config. A null password gives an open network; WEP stores the
     * password as key 0 with shared auth; WPA stores a quoted pre-shared key with WPA_PSK and
     * CCMP. Quotes mark the password as an ASCII passphrase, and both secured branches set
     * hiddenSSID.
     */
    fun createWifiConfig(
        config: WifiConfiguration,
        pwd: String? = null,
        type: CipherType = CipherType.WIFI_CIPHER_WPA
    ): WifiConfiguration {
        if (pwd == null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else if (type == CipherType.WIFI_CIPHER_WEP) {
            config.hiddenSSID = true
            config.wepKeys[0] = "\"" + pwd + "\""
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            config.wepTxKeyIndex = 0
        } else if (type == CipherType.WIFI_CIPHER_WPA) {
            config.preSharedKey = "\"" + pwd + "\""
            config.hiddenSSID = true
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            config.status = WifiConfiguration.Status.ENABLED
        }
        return config
    }

    /**
     * On Android 10+ the result comes through connectCallback's network request; below that, the
     * legacy config is applied and the SSID is checked after a fixed delay.
     */
    private fun connectViaSpecifier(
        ssid: String,
        password: String,
        onConnectResult: ConnectResultListener
    ) {
        AppLogger.logCore.logInfo(
            WifiConnector::class.java.simpleName,
            "connectByApi try to connect $ssid"
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val wifiBuilder = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
            val wifiNetworkSpecifier = wifiBuilder.build()

            val networkRequest: NetworkRequest =
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
                    .setNetworkSpecifier(wifiNetworkSpecifier).build()

            // The default callback is dropped before the request is made.
            if (defaultCallback != null) {
                connectivityManager.unregisterNetworkCallback(defaultCallback!!)
                defaultCallback = null
            }
            // connectWifiByAction always assigns connectCallback just before calling here, so this
            // request is made on that path.
            if (connectCallback != null) {
                connectivityManager.requestNetwork(
                    networkRequest,
                    connectCallback!!
                )
            }
        } else {
            val wifiConfig = createOpenConfig(ssid)
            val configuration = createWifiConfig(wifiConfig, password)
            reconnectWithConfig(ssid, configuration)
            // The coroutine is not tied to any lifecycle, and the listener runs on an IO thread.
            CoroutineScope(Dispatchers.IO).launch {
                // Check the connected SSID after a short delay
                delay(2000)
                // If association takes longer than 2 s, false is reported even if the device
                // connects later.
                val connectResult = getCurrentSsid() == ssid
                AppLogger.logCore.logInfo(
                    WifiConnector::class.java.simpleName,
                    "connectWifi connectResult=$connectResult"
                )
                onConnectResult.connectResult(connectResult)
            }

        }
    }

    /**
     * SSIDs for which shouldUseSetupMode is true bypass connectAction. Action 0 opens settings,
     * action 1 hands off to the event channel and returns, and any other value only waits for
     * focus.
     */
    private fun connectWifiByAction(
        ssid: String,
        password: String,
        connectAction: Int,
        onConnectResult: ConnectResultListener
    ) {
        AppLogger.logCore.logInfo(
            WifiConnector::class.java.simpleName,
            "connectWifiByAction try to connect $ssid"
        )
        // Without this, a stale observer checking the old SSID would report through the new
        // connectCallback.
        removeFocusObserver()
        connectCallback = ConnectWifiCallback(connectivityManager, stateLiveData, ssid, onConnectResult)
        if (shouldUseSetupMode(ssid)) {
            connectViaSpecifier(ssid, password, onConnectResult)
        } else {
            when (connectAction) {
                0/*手动连接*/ -> {
                    val intent = Intent()
                    intent.action = Settings.ACTION_WIFI_SETTINGS
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }

                // LiveData.setValue must run on the main thread, hence the post. The listener
                // immediately gets false, and the return skips the focus observer.
                1/*事件驱动-主流程处理连接*/ -> {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post {
                        AppLogger.logCore.logInfo(
                            WifiConnector::class.java.simpleName,
                            "set manage ssid data"
                        )
                        WifiStateHolder.instance.getEvents()
                            .setValue(ConnectWifiInfo(ssid, password))
                    }
                    connectCallback?.notifyConnectResult(false)
                   return
                }
            }
        }
        // Fires on every focus change, but only a true value counts. Removing the observer first
        // means one result per attempt.
        stateObserver = Observer { _, value ->
            AppLogger.logCore.logInfo(
                WifiConnector::class.java.simpleName,
                "connectSSID focus changed"
            )
            //需要在value==true时去移除观察者
            if (value == true) {
                removeFocusObserver()
                if (getCurrentSsid() != ssid) {
                    AppLogger.logCore.logInfo(
                        WifiConnector::class.java.simpleName,
                        "focus changed to true connect ssid fail"
                    )
                    connectCallback?.notifyConnectResult(false)
                } else {
                    AppLogger.logCore.logInfo(
                        WifiConnector::class.java.simpleName,
                        "focus changed to true connect ssid success"
                    )
                    connectCallback?.notifyConnectResult(true)
                }
            }
        }
        WindowFocusObservable.addObserver(stateObserver)
    }

    /**
     * Starts with all security bitsets cleared and only the quoted SSID set; createWifiConfig adds
     * the security bits afterwards.
     */
    private fun createOpenConfig(ssid: String): WifiConfiguration {
        val newConf = WifiConfiguration()
        newConf.allowedAuthAlgorithms.clear()
        newConf.allowedGroupCiphers.clear()
        newConf.allowedKeyManagement.clear()
        newConf.allowedPairwiseCiphers.clear()
        newConf.SSID = "\"$ssid\""
        return newConf
    }

    private fun removeFocusObserver() {
        if (stateObserver != null) {
            WindowFocusObservable.deleteObserver(stateObserver)
            stateObserver = null;
        }
    }

    /**
     * Does nothing before the first attempt; it leaves any focus observer registered.
     */
    fun cancelConnect() {
        connectCallback?.finishConnection(false, null)
    }

    // ssid 需要删除 ""
    fun connectWifi(
        ssid: String,
        password: String,
        connectAction: Int,
        onConnectResult: ConnectResultListener
    ) {
        if (!wifiManager.isWifiEnabled) {
            onConnectResult.connectResult(false)
            return
        }
        val currentSSID = getCurrentSsid()
        AppLogger.logCore.logInfo(
            WifiConnector::class.java.simpleName,
            "start connectWifi ssid=$ssid connectAction=$connectAction currentSSID=$currentSSID"
        )
        if (currentSSID == ssid) {
            onConnectResult.connectResult(true)
        } else {
            connectWifiByAction(ssid, password, connectAction, onConnectResult)
        }
    }

    /**
     * Returns the first default route whose gateway is not IPv6, or null when there is no active
     * network or no such route; the active network need not be Wi-Fi.
     */
    fun getGatewayAddress(): String? {
        var activeNetwork = connectivityManager.activeNetwork ?: return null
        return connectivityManager.getLinkProperties(activeNetwork)?.routes
            ?.find { it.isDefaultRoute && it.gateway !is Inet6Address }?.gateway?.hostAddress
    }

    /**
     * Uses the first IPv4 link address, so a /24 address yields 255.255.255.0.
     */
    fun getSubnetMask(): String? {
        var activeNetwork = connectivityManager.activeNetwork ?: return null
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork) ?: return null
        val linkAddress = linkProperties.linkAddresses.find {
            it.address is Inet4Address
        }
        if (linkAddress != null) {
            return prefixToNetmask(linkAddress.prefixLength)
        }
        return null
    }

    /**
     * The fixed setup SSID is decided by use_setup_mode and any other SSID by use_default_mode, so
     * resources alone decide whether the specifier path is used.
     */
    fun shouldUseSetupMode(ssid: String): Boolean {
        val useSetupMode = ssid == "CiscoBusiness-Setup"
        return if (useSetupMode) {
            context.resources.getBoolean(R.bool.use_setup_mode)
        } else {
            context.resources.getBoolean(R.bool.use_default_mode)
        }
    }

    /**
     * -1 shl (32 - p) keeps the top p bits set: p=20 gives 0xFFFFF000, i.e. 255.255.240.0. Zero is
     * special-cased because an Int shift of 32 uses only the low 5 bits and would give
     * 255.255.255.255.
     */
    fun prefixToNetmask(prefixLength: Int): String {
        if (prefixLength == 0) {
            return "0.0.0.0"
        }

        val subnetInt = -1 shl (32 - prefixLength)
        // Infix and and ushr share precedence and apply left to right, so each byte is masked and
        // then shifted; ushr avoids sign extension of the top byte.
        return listOf(
            subnetInt and -0x1000000 ushr 24,
            subnetInt and 0xff0000 ushr 16,
            subnetInt and 0xff00 ushr 8,
            subnetInt and 0xff
        ).joinToString(".")
    }
}
