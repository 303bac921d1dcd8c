package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * Updates info about client based on device record
 *
 * @param promise
 * @param clientMacAddress
 * @param isCachedData
 */
internal class ClientDetailLookupCallback(
    private val promise: Promise,
    private val clientMacAddress: String,
    private val isCachedData: Boolean
) : (Result<Device?, Exception>) -> Unit {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {

                val device = result.successValue

                // A missing device rejects as record-not-found, so updateClient always receives a
                // non-null device.
                if (device == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    // isCachedData is sent as isCached; ClientResultCallback resolves the
                    // returned client or rejects with the update error.
                    DeviceServices.instance.getClientDetail(
                        device,
                        clientMacAddress,
                        isCachedData,
                        ClientResultCallback(promise)
                    )
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
