/*
 * Holds the state shared by a discovery scan: the scanning flag, a reference-counted multicast
 * lock, a registry of devices already seen, and a list of controllers and access points held back
 * until the scan ends. Subclasses call acquireMulticastLock and resetDiscovery when starting, feed
 * results to onDeviceFound, and call selectMasterAp once the scan stops.
 */
package app.bonjour

import android.content.Context
import android.net.wifi.WifiManager
import app.device.net.MacAddressSetImpl
import app.device.net.addDevice
import app.device.net.clearDevices
import app.device.net.containsDevice
import com.beltaro.features.device.model.Device
import com.dravifen.CiscoLogger

abstract class DeviceDiscoveryAgent {

    private var scanning = false

    @Volatile
    private var multicastLock: WifiManager.MulticastLock? = null

    companion object {
        const val SCAN_DURATION_MS = 6000L
    }

    abstract fun getDelegate(): DiscoveryDelegate

    abstract fun startScan()

    abstract fun stopScan()

    abstract fun getContext(): Context

    private var deviceRegistry = MacAddressSetImpl()

    private var devices = mutableListOf<Device>()

    fun isScanning(): Boolean {
        return scanning
    }

    /**
     * The lock is created once, under a double check on the volatile field; because it is
     * reference counted, each acquire needs a matching release.
     */
    fun acquireMulticastLock() {
        if (multicastLock == null) {
            synchronized(this) {
                if (multicastLock == null) {
                    val wifi = getContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                    multicastLock = wifi.createMulticastLock("multicastLock")
                    multicastLock?.setReferenceCounted(true)
                }
            }
        }
        multicastLock?.acquire()
    }

    fun releaseMulticastLock() {
        multicastLock?.release()
        // Dropping the reference makes the next acquire create a fresh lock.
        multicastLock = null
    }

    fun setScanning(scanning: Boolean) {
        this.scanning = scanning
    }

    fun resetDiscovery() {
        deviceRegistry.clearDevices()
        devices.clear()
    }

    fun onDeviceFound(device: Device) {
        // A device already in the registry is ignored, so repeated results within one scan are
        // reported at most once.
        if (!deviceRegistry.containsDevice(device)) {
            deviceRegistry.addDevice(device)
            CiscoLogger.logCore.logDebug(DeviceDiscoveryAgent::class.java.simpleName, "bonjour scan did find device: ${device.macAddress} ${device.ipAddress}")
            // WLCs go first and access points are held back until the master AP is known
            if (device.isWLC) {
                devices.add(0, device)
            } else if (device.isAccessPoint) {
                devices.add(device)
            } else {
                getDelegate().onDeviceDiscovered(device)
            }
        }
    }

    /**
     * For example, held devices [WLC serial A, AP serial B, AP serial A] make the second AP the
     * master and then report all three; without a WLC, or without an AP sharing the WLC's serial,
     * nothing that was held back is reported.
     */
    fun selectMasterAp() {
        val wlc = devices.firstOrNull { it.isWLC }
        if (wlc != null) {
            CiscoLogger.logCore.logDebug(DeviceDiscoveryAgent::class.java.simpleName, "bonjour scan did find wlc $wlc")
            val masterAp = devices.firstOrNull { it.serialNo == wlc.serialNo && !it.isWLC }
            if (masterAp != null) {
                CiscoLogger.logCore.logDebug(DeviceDiscoveryAgent::class.java.simpleName, "bonjour scan did find masterAp $masterAp")
                masterAp.isMasterAp = true
                for (i in devices) {
                    getDelegate().onDeviceDiscovered(i)
                }
            }
        }
    }
}
