/*
 * Turns a device lookup into the device's WLC firmware version for JS. A null device rejects with
 * DatabaseNotFound, not the DatabaseRecordNotFound used by the other lookup callbacks. Otherwise
 * getWlcFirmwareVersion runs, and only its version field resolves the promise.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

class DeviceFirmwareCallback(private val promise: Promise) :
    Function1<Result<Device?, Exception>, Unit> {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                if (result.successValue == null) {
                    promise.reject(DatabaseError.DatabaseNotFound.exception)
                } else {
                DeviceServices.instance.getWlcFirmwareVersion(
                        result.successValue!!
                ) { resp ->
                    when (resp) {
                        is Result.Success -> {
                            promise.resolveValid(resp.successValue.version)
                        }
                        is Result.Failure -> {
                            // Errors from both the lookup and the firmware request reach JS
                            // unchanged through reject.
                            promise.reject(resp.failureError)
                        }
                    }
                }
            }
        }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
