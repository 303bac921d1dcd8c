/*
 * Bridges a device lookup to a React Native promise: the device result arrives first, then the
 * device service is asked for that device's interferers, and the list comes back to JavaScript
 * wrapped under a "data" key. The promise is resolved only from the inner callback, and a failed
 * or empty lookup rejects at once. isLocal is fixed at construction and passed to the service
 * unchanged.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceInterferer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

class DeviceInterferersLookupCallback(
    private val promise: Promise,
    private val isLocal: Boolean,
): (Result<Device?, Exception>) -> Unit {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                val device = result.successValue
                if (device == null) {
                    // A lookup that succeeds but finds no record is treated as an error, not as an
                    // empty list.
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    DeviceServices.instance.getDeviceInterferers(
                        device,
                        isLocal,
                        fun(result: Result<List<DeviceInterferer>, Exception>) {
                            when (result) {
                                is Result.Success -> {
                                    // The array is nested in a map, so JavaScript receives an
                                    // object like { data: [...] } instead of a bare array.
                                    val data = Arguments.createMap()
                                    data.putArray("data", result.successValue.toReadableArray())
                                    promise.resolveValid(data)
                                }
                                is Result.Failure -> {
                                    promise.reject(result.failureError)
                                }
                            }
                        }
                    )
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
