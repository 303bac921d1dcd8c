/*
 * Resolves a promise with a device from a nullable lookup Result, and treats a null success as a
 * missing database record.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

internal class DeviceResultHandler(private val promise: Promise) :
    (Result<Device?, Exception>) -> Unit {

    override fun invoke(deviceResult: Result<Device?, Exception>) {
        when (deviceResult) {
            is Result.Success -> {
                // The null check guards the non-null assertion below, and a null device rejects
                // with DatabaseRecordNotFound instead.
                if (deviceResult.successValue != null)
                    promise.resolveValid(deviceResult.successValue!!)
                else
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            }
            is Result.Failure -> {
                promise.reject(deviceResult.failureError)
            }
        }
    }
}
