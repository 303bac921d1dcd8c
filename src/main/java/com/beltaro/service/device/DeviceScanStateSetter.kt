/*
 * Update callback that sets a device's deployState to the SCAN raw value; the Realm argument is
 * unused.
 */
package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceDeployState

import io.realm.Realm

internal object DeviceScanStateSetter : (Device, Realm) -> Unit {
    override fun invoke(existDevice: Device, realm: Realm) {
        existDevice.deployState = DeviceDeployState.SCAN.rawValue
    }
}
