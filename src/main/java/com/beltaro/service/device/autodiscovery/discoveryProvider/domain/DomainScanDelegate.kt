/*
 * Callbacks through which DomainScan reports discovered devices, the authorization outcome and the
 * end of a scan.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider.domain

import com.beltaro.features.device.model.Device

interface DomainScanDelegate {
    fun onDeviceFound(device: Device)
    fun onScanFinished()
    fun onUnauthorized(isUnauthorized: Boolean)
}
