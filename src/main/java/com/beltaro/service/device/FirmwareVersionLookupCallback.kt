/*
 * Chains a device lookup into a firmware version read and settles the promise with only the
 * version value, with no map wrapper. A failed lookup, a missing device or a failed read each
 * reject the promise.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.FirmwareVersion
import com.facebook.react.bridge.Promise

class FirmwareVersionLookupCallback(
        private val promise: Promise
): (Result<Device?, Exception>) -> Unit {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                // promise.reject returns Unit, so the Elvis return rejects on a null device and
                // leaves invoke early without a separate if.
                val device = result.successValue ?: return promise.reject(DatabaseError.DatabaseNotFound.exception)
                DeviceServices.instance.getFirmwareVersion(
                        device,
                        fun(result: Result<FirmwareVersion, Exception>) {
                            when (result) {
                                is Result.Success -> { promise.resolveValid(result.successValue.version) }
                                is Result.Failure -> { promise.reject(result.failureError) }
                            }
                        }
                )
            }
            is Result.Failure -> { promise.reject(result.failureError) }
        }
    }
}
