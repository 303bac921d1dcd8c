package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceDeployState

import io.realm.P_2

/**
 * Stateless, so one shared instance; it sets SCAN whatever the prior state.
 */
internal object DeviceScanStateSetter : (Device, P_2) -> Unit {
    override fun invoke(existDevice: Device, realm: P_2) {
        existDevice.deployState = DeviceDeployState.SCAN.rawValue
    }
}
