/*
 * Turns network-state-changed broadcasts into a LiveData of WifiStateInfo. onReceive reads the
 * action and the NetworkInfo detailed-state name from the intent, and dispatchStateChange maps
 * CONNECTED to true and DISCONNECTED to false.
 */
package app.wifi2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.wifi2.WifiStateInfo as WifiState

/**
 * Wi-Fi连接、断开时调用
 */
class WifiStateReceiver : BroadcastReceiver() {

    private val mutableState: MutableLiveData<WifiState> = MutableLiveData()

    fun getStateLiveData(): LiveData<WifiState> = mutableState

    /**
     * Any other action, a null intent, or an intermediate state such as CONNECTING leaves the
     * value unchanged. Setting value directly requires this to run on the main thread.
     */
    fun dispatchStateChange(action: String?, stateName: String?) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION != action) return
        when (stateName) {
            NetworkInfo.DetailedState.CONNECTED.name ->
                mutableState.value = WifiState(true)

            NetworkInfo.DetailedState.DISCONNECTED.name -> {
                mutableState.value = WifiState(false)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val info = intent?.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
        val action = intent?.action
        val detailedState = info?.detailedState?.name
        dispatchStateChange(action, detailedState)
    }
}
