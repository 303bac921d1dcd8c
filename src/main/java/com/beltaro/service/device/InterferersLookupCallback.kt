package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * InterferersLookupCallback.kt
 *
 * Rejects the promise when the device record is missing, otherwise requests the device's interferer list
 *
 */
internal class InterferersLookupCallback(
    private val promise: Promise,
    private val isCachedData: Boolean
) : ((Result<Device?, Exception>) -> Unit) {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                // A successful lookup may still yield no device. That case rejects with the
                // record-not-found error and returns before any driver call.
                val device = result.successValue ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }

                // The promise is passed on, so the interferer-list callback settles it, not this
                // handler. isCachedData goes through as the isCached argument.
                DeviceServices.instance.getInterferers(device, isCachedData, InterfererListResultCallback(promise))
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
