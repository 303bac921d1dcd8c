package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import io.realm.P_2

/**
 * Sets only useSiteNetworkConfig on the given device; the second parameter is not read.
 */
internal class UseSiteNetworkConfigUpdater(private val useSiteNetworkConfig: Boolean) :
    (Device, P_2) -> Unit {

    override fun invoke(existDevice: Device, realm: P_2) {
        existDevice.useSiteNetworkConfig = useSiteNetworkConfig
    }
}
