/*
 * Base activity for React Native screens that forwards native Wi-Fi, notification and location
 * state to JavaScript as device events, and carries out UI actions that JavaScript sends back. In
 * onCreate it subscribes to LiveData from WifiStateHolder and NotificationStateHolder, bound to
 * this activity's lifecycle, and each change ends in emitEvent. The broadcast receiver feeds
 * WifiStateHolder only between registerWifiReceiver and unregisterWifiReceiver, which callers are
 * expected to pair. Actions arrive through dispatchAction, which tries the shared handlers first
 * and then the subclass hook handleCustomAction.
 */
package app.wifi

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.View
import app.wifi2.ConnectWifiInfo
import app.wifi2.WifiConnector
import app.wifi2.WifiStateHolder
import app.wifi2.WifiStateReceiver
import com.beltaro.common.notification.NotificationStateHolder
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.dravifen.CiscoLogger
import ui.blockui.BlockUIParams
import ui.blockui.PopupHelper

abstract class WifiReactActivity : ReactActivity() {

    /**
     * Read once when the activity is constructed and compared in onWifiChanged. It is reassigned
     * only when the fallback-gated event fires. For example: it starts at "A" with fallback off
     * and the network moves to "B", so it stays "A". If fallback is then enabled and the network
     * moves to "C", the event reports formerSSID "A".
     */
    private var lastSsid: String? = WifiConnector.getCurrentSsid()

    private val pendingEvents = mutableListOf<Any>()

    /**
     * Holds the registered receiver so that unregisterWifiReceiver can remove the same LiveData
     * source and receiver instance.
     */
    private var wifiReceiver: WifiStateReceiver? = null

    companion object {
        private val TAG = WifiReactActivity::class.java.simpleName
        // Track whether the javascript has been loaded
        private var javascriptLoaded = false
        /**
         * The flag lives in the companion object, so one value is shared by every instance of
         * every subclass.
         */
        fun setJavascriptLoaded(value: Boolean) {
            WifiReactActivity.javascriptLoaded = value
        }
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        // The delegate forwards getLaunchOptions to the activity's open method. Subclasses supply
        // initial props by overriding getLaunchOptions instead of building their own delegate.
        return object : ReactActivityDelegate(this, getMainComponentName()) {

            override fun getLaunchOptions(): Bundle? {
                return this@WifiReactActivity.getLaunchOptions()
            }
        }
    }

    /**
     * Null means the root component starts with no initial props.
     */
    protected open fun getLaunchOptions(): Bundle? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes null instead of savedInstanceState, so the framework restores no saved view or
        // fragment state on recreation and the React screen always starts fresh.
        super.onCreate(null)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // observe(this) delivers only while the activity is at least started and removes the
        // observer on destroy. LiveData also replays its current value on subscription, so
        // onWifiChanged can run with an unchanged SSID and then send only ssidChanged. The
        // observed value is ignored and the SSID is read again.
        WifiStateHolder.instance.getState().observe(this) {
            onWifiChanged()
        }

        WifiStateHolder.instance.getEvents().observe(this) {
            handleConnectInfo(it)
        }

        // The payload is an empty map, so JavaScript learns only that notification state changed,
        // not the new value.
        NotificationStateHolder.instance.telemetryState.observe(this) {
            CiscoLogger.logCore.logDebug(TAG, "telemetry state=$it")
            emitEvent("notificationChanged", Arguments.createMap())
        }

        applyLightStatusBar()
    }

    /**
     * Looks up the current React context on every call. Before the bridge has created a context,
     * jsEmitter is null and the event is dropped, not queued.
     */
    open fun emitEvent(evt: String, params: WritableMap?) {
        CiscoLogger.logCore.logDebug(TAG, "send event to js eventName=$evt")
        val currentReactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
        CiscoLogger.logCore.logDebug(TAG, "currentReactContext=" + currentReactContext)
        val jsEmitter = if(currentReactContext != null) currentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) else null
        CiscoLogger.logCore.logDebug(TAG, "jsEmitter is null=" + (jsEmitter == null))
        jsEmitter?.emit(evt, params)
    }

    fun onWifiChanged() {
        val newSsid = WifiConnector.getCurrentSsid()
        CiscoLogger.logCore.logDebug(TAG, "wifi changed from $lastSsid to $newSsid enableWifiChangeCheck=${WifiConnector.fallbackEnabled}")
        // The event requires both an SSID change and fallback enabled. When fallback is off,
        // neither the event nor the lastSsid update happens.
        if (lastSsid != newSsid && WifiConnector.fallbackEnabled) {
            CiscoLogger.logCore.logDebug(TAG, "start send ssidChangedWhenEnable event")
            val evt = Arguments.createMap()
            evt.putString("currentSSID", newSsid)
            evt.putString("formerSSID", lastSsid)
            evt.putBoolean("enableClose", false)
            lastSsid = newSsid

            emitEvent("ssidChangedWhenEnable", evt)
        }

        // always report the current ssid
        val evt = Arguments.createMap()
        evt.putString("currentSSID", newSsid)
        emitEvent("ssidChanged", evt)
    }

    private fun applyLightStatusBar() {
        val decorView = window.decorView
        // OR keeps the existing visibility flags. The light-status-bar flag draws dark icons,
        // which stay readable on the white bar color set next.
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.WHITE
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 0x1000 combined with RESULT_OK triggers the emit. A cancelled result
        // sends nothing.
        if (requestCode == 0x1000) {
            if (resultCode == Activity.RESULT_OK) {
                emitLocationPermission()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Each time the window regains focus, both location states are re-sent, so changes made
        // while another window had focus reach JavaScript.
        if (hasFocus) {
            emitLocationPermission()
            emitLocationServiceStatus()
        }
    }

    fun registerWifiReceiver() {
        // Listens only for NETWORK_STATE_CHANGED_ACTION. Adding the receiver's LiveData as a state
        // source routes its updates to the observer set up in onCreate.
        wifiReceiver = WifiStateReceiver().also {
            val intentFilter = IntentFilter().also {
                it.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            }
            registerReceiver(it, intentFilter)

            WifiStateHolder.instance.addStateSource(it.getStateLiveData())
        }
    }

    fun unregisterWifiReceiver() {
        wifiReceiver?.also {
            // The LiveData source is removed before the receiver is unregistered, so the holder
            // stops following this receiver first.
            WifiStateHolder.instance.removeStateSource(it.getStateLiveData())
            unregisterReceiver(it)
        }
    }

    fun showMessage(title: String?, message: String?) {
        PopupHelper.showMessage(this@WifiReactActivity, title, message)
    }

    fun showEditDialog(title: String?, message: String?, initValue: String?) {
        PopupHelper.showEditDialog(this@WifiReactActivity, title, message, initValue)
    }

    private fun handleConnectInfo(info: ConnectWifiInfo) {
        CiscoLogger.logCore.logDebug(TAG, "startConnectMgmtSSID ${info.ssid}")
        // The block UI parameters carry both the SSID and its password to JavaScript.
        emitEvent("blockEvent", BlockUIParams.createConnectMgmtSSIDBlockUIParams(true, info.ssid, info.password))
    }

    fun showActionSheet(params: ReadableMap?) {
        Log.d(TAG, "Not implemented in Native")
    }

    private fun closeScreen() {
        finish()
    }

    private fun openScreen(params: ReadableMap?) {
        if (params != null) {
            // The "screen" value must be a fully qualified activity class name, resolved by
            // reflection. An unknown name is caught and printed, and no screen opens.
            val screen = params.getString("screen") as String
            try {
                val intent = Intent(this@WifiReactActivity, Class.forName(screen))
                startActivity(intent)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * saveData is not open, so subclasses cannot override it, and the "saveData" action has no
     * effect.
     */
    protected fun saveData(params: ReadableMap?) {}

    protected open fun loadData(params: ReadableMap?) {}

    protected open fun handleCustomAction(action: String?, params: ReadableMap?): Boolean { return false }

    /**
     * Built-in actions are tried first. handleCustomAction therefore never sees those action names
     * and cannot override them. The method returns false only when neither handler claims the
     * action.
     */
    fun dispatchAction(originalParams: ReadableMap): Boolean {
        val action = originalParams.getString("action")
        val params = originalParams.getMap("params")

        return handleCommonAction(action, params) || handleCustomAction(action, params)
    }

    private fun emitLocationPermission() {
        emitEvent("locationPermissionEvent", BlockUIParams.createLocationBlockUIParams(this))
    }

    private fun emitLocationServiceStatus() {
        emitEvent("locationPermissionEvent", BlockUIParams.createUserLocationBlockUIParams(this))
    }

    /**
     * Every matched branch returns true, even when params is null and nothing is shown. An
     * unmatched action returns false so that dispatchAction falls through to the subclass.
     * pushScreen and presentScreen behave identically.
     */
    private fun handleCommonAction(action: String?, params: ReadableMap?): Boolean {
        when(action) {
            "showActionSheet" -> {
                showActionSheet(params)
                return true
            }

            "showMessage" -> {
                if (params != null) {
                    showMessage(params.getString("title"), params.getString("message"))
                }
                return true
            }

            "showEditDialog" -> {
                if (params != null) {
                    showEditDialog(
                            params.getString("title"),
                            params.getString("message"),
                            params.getString("initValue")
                    )
                }
                return true
            }

            "saveData" -> {
                saveData(params)
                return true
            }

            "loadData" -> {
                loadData(params)
                return true
            }

            "pushScreen" -> {
                openScreen(params)
                return true
            }

            "presentScreen" -> {
                openScreen(params)
                return true
            }

            "popScreen" -> {
                // Finishes this activity, so the whole React screen it hosts closes.
                closeScreen()
                return true
            }
        }

        return false
    }

    fun sendSelneFenFinished() {
        // This event is sent with null params, whereas locationFinished sends an empty map.
        emitEvent("finishSelneFenCheck", null)
    }

    fun emitLocationFinished() {
        emitEvent("locationFinished", Arguments.createMap())
    }
}
