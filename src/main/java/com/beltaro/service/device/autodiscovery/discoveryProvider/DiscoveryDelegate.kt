package com.beltaro.service.device.autodiscovery.discoveryProvider

import com.beltaro.features.device.model.Device

interface DiscoveryDelegate {
    /**
     * Carries the last value passed to onUnauthorized; it is reset to false at each startScan.
     */
    fun deviceScanDidFinishScanning(isWLCUnauthorized: Boolean)
    fun deviceScanDidFind(device: Device, scanMethod: ScanMethod)
}
