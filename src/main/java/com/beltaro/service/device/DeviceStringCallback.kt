package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * DeviceStringCallback.kt
 *
 * Get Port details of given port Name
 *
 */
internal class DeviceStringCallback(
    private val promise: Promise,
    private val flag: Boolean,
    private val portName: String
) : ((Result<Device?, Exception>) -> Unit) {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                // A missing device rejects with record-not-found and returns before any port
                // lookup.
                val device = result.successValue ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }

                // PortDetailCallback settles the promise with the port named portName, and the
                // flag goes through as silent.
                DeviceServices.instance.getPortsModeWithVlanInfo(device, flag, PortDetailCallback(promise, portName))
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
