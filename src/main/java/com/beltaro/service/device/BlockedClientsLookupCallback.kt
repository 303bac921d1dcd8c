package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * Loads MAC filter data of the device and resolves its blocked clients
 *
 * @param promise
 * @param isCachedData
 * @param service
 */
internal class BlockedClientsLookupCallback(
    private val promise: Promise,
    private val isCachedData: Boolean,
    private val service: DeviceDataService
) : (Result<Device?, Exception>) -> Unit {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {

                val device = result.successValue

                // A missing device rejects as record-not-found; the MAC filter fetch runs only
                // when a device exists.
                if (device == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    // isCachedData goes on to getMacFilterList, and BlockedClientsCallback settles the
                    // promise with the blocked clients from the fetched filter data.
                    DeviceServices.instance.getMacFilterList(
                        device,
                        isCachedData,
                        BlockedClientsCallback(
                            service = service,
                            promise = promise
                        )
                    )
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
