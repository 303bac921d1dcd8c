package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * Loads the device, then applies the flag through DeviceServices, and ResultProcessHandler settles
 * the promise.
 */
class DeviceFlagHandler(private val promise: Promise, private val flag: Boolean, private val service: DeviceDataService): (Result<Device?, Exception>) -> Unit {
    override fun invoke(resp: Result<Device?, Exception>) {
        when(resp){
            is Result.Success -> {
                // A missing device rejects without calling updateDeviceFlag.
                resp.value?.let {
                    DeviceServices.instance.reboot(it, flag, ResultProcessHandler(service, promise))
                } ?: promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            }
            is Result.Failure -> {
                promise.reject(resp.error)
            }
        }
    }
}
