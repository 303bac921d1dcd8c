/*
 * Process-wide singleton that merges Wi-Fi state from added LiveData sources into one observable
 * and carries one-shot connect requests, such as the credentials WifiConnector posts.
 */
package app.wifi2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.util.SingleLiveEvent

class WifiStateHolder private constructor() {

    companion object {
        val instance = WifiStateHolder()
    }

    private val stateLiveData = MediatorLiveData<WifiStateInfo>()
    private val eventChannel = SingleLiveEvent<ConnectWifiInfo>()

    fun addStateSource(data: LiveData<WifiStateInfo>) {
        // The latest emission from any source becomes the merged value, and sources are only
        // observed while it has active observers.
        stateLiveData.addSource(data, stateLiveData::setValue)
    }

    fun getState(): LiveData<WifiStateInfo> = stateLiveData

    fun getEvents(): SingleLiveEvent<ConnectWifiInfo> {
        return eventChannel
    }

    fun removeStateSource(data: LiveData<WifiStateInfo>) {
        stateLiveData.removeSource(data)
    }
}
