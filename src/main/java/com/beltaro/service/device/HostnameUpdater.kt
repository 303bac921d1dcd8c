package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import io.realm.P_2

/**
 * Overwrites only the hostname; the second parameter is not read here.
 */
internal class HostnameUpdater(private val hostname: String) : (Device, P_2) -> Unit {
    override fun invoke(existDevice: Device, realm: P_2) {
        existDevice.hostname = hostname
    }
}
