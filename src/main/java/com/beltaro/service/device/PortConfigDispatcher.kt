package com.beltaro.service.device

import app.result.Result
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.Port
import com.beltaro.features.device.model.PortStatus

/**
 * Applies a whole port configuration to a switch: first the admin state of the port, then its
 * mode with the VLAN info. The first failure ends the run; on success the completion gets the
 * response of the last write.
 */
object PortConfigDispatcher {

    fun configurePort(
        service: DeviceServices,
        device: Device,
        port: Port,
        completion: (Result<String, Exception>) -> Unit,
    ) {
        service.setPortEnabled(device, port.name, port.adminStatus == PortStatus.Up) { enableResult ->
            when (enableResult) {
                is Result.Success -> service.setPortModeWithVlanInfo(device, port, completion)
                is Result.Failure -> completion(Result.failure(enableResult.error))
            }
        }
    }
}
