/*
 * Chains a device lookup into getInterfacePoeList and resolves the promise with the POE list
 * converted by toReadableArray. A failed lookup, a missing device or a failed list read rejects
 * instead.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.dal.deviceDriver.driver.model.POE
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

class PoeListLookupCallback(
        private val promise: Promise
): (Result<Device?, Exception>) -> Unit {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                val device = result.successValue
                if (device == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    // The inner anonymous function's parameter shadows the outer result and
                    // carries the POE list outcome.
                    DeviceServices.instance.getInterfacePoeList(device, fun(result: Result<List<POE>, Exception>) {
                        // Unlike the other list callbacks, this one resolves the array bare, with
                        // no "data" map around it.
                        when (result) {
                            is Result.Success -> promise.resolveValid(result.successValue.toReadableArray())
                            is Result.Failure -> promise.reject(result.failureError)
                        }
                    })
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
