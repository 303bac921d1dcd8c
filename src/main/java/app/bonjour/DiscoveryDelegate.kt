package app.bonjour

import com.beltaro.features.device.model.Device

interface DiscoveryDelegate {

    /**
     * Other devices arrive as found, but WLCs and access points arrive only from selectMasterAp.
     */
    fun onDeviceDiscovered(device: Device)

    /**
     * Called when mdns scan completes
     */
    fun onScanFinished()
}
