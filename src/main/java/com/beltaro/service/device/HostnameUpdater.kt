/*
 * Realm update step that sets the stored device's hostname to the value given at construction.
 */
package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import io.realm.Realm

internal class HostnameUpdater(private val hostname: String) : (Device, Realm) -> Unit {
    override fun invoke(existDevice: Device, realm: Realm) {
        existDevice.hostname = hostname
    }
}
