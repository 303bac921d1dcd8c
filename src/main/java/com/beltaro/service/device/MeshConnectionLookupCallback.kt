/*
 * Turns a device lookup result into a mesh connection request. A found device goes to
 * DeviceServices.getMeshConnectionInfo. A null device or a failed lookup rejects the promise at
 * once, so no mesh request is made.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * MeshConnectionLookupCallback.kt
 *
 * Get Device Mesh Connection
 *
 */
internal class MeshConnectionLookupCallback(
    private val promise: Promise,
    private val isCachedData: Boolean
) : ((Result<Device?, Exception>) -> Unit) {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                // A null successValue means the record is absent. The run block rejects with
                // DatabaseRecordNotFound and returns from invoke before any call to
                // DeviceServices.
                val device = result.successValue ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }

                device.also {
                    // isCachedData is passed as isCached. The promise is settled only when
                    // MeshConnectionCallback receives the driver's result.
                    DeviceServices.instance.getMeshConnectionInfo(it, isCachedData, MeshConnectionCallback(promise))
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
