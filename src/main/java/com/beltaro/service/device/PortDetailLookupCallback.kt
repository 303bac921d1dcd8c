package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * PortDetailLookupCallback.kt
 *
 * Get Port details of given port Name
 *
 */
internal class PortDetailLookupCallback(
    private val promise: Promise,
    private val isCachedData: Boolean,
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

                // PortDetailCallback settles the promise with the port named portName, and
                // isCachedData goes through unchanged.
                DeviceServices.instance.getPortsModeWithVlanInfo(device, isCachedData, PortDetailCallback(promise, portName))
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
