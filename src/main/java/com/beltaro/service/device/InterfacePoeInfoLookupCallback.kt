/*
 * Chains a device lookup into getInterfacePoeInfo and hands the returned string to JavaScript as
 * it is. The promise is rejected on a failed lookup, a missing device or a failed read, and it is
 * resolved only from the inner callback.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * Takes the result of a device lookup and reads one config entry. interfaceName is passed through
 * unchanged to getInterfacePoeInfo.
 */
class InterfacePoeInfoLookupCallback(
    private val promise: Promise,
    private val interfaceName: String,
): (Result<Device?, Exception>) -> Unit {
    /**
     * Only a Success with a non-null device reaches the service; every other path rejects here
     * without any device call.
     */
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                val device = result.successValue
                if (device == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    DeviceServices.instance.getInterfacePoeInfo(device, interfaceName, fun(result: Result<String, Exception>) {
                        when (result) {
                            is Result.Success -> {
                                // The string is resolved directly, with no map or "data" key, so
                                // the caller sees a plain string.
                                promise.resolveValid(result.successValue)
                            }
                            is Result.Failure -> {
                                promise.reject(result.failureError)
                            }
                        }
                    })
                }
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
