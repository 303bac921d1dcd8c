package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * Loads the device, then reboots it through DeviceServices, and ResultProcessHandler settles
 * the promise.
 */
class DeviceRebootCallback(private val promise: Promise, private val isForFirmwareUpdate: Boolean, private val service: DeviceDataService): (Result<Device?, Exception>) -> Unit {
    override fun invoke(resp: Result<Device?, Exception>) {
        when(resp){
            is Result.Success -> {
                // A missing device rejects without calling reboot.
                resp.value?.let {
                    DeviceServices.instance.reboot(it, isForFirmwareUpdate, ResultProcessHandler(service, promise))
                } ?: promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            }
            is Result.Failure -> {
                promise.reject(resp.error)
            }
        }
    }
}
