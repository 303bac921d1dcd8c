/*
 * Second step of an AVC information request: given the looked-up Device, asks DeviceServices for
 * all applications on it and hands the promise on to AvcInfoListCallback, which settles it.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * Fetches AVC information from service and returns resolves value
 *
 * @param promise
 */
internal class DeviceAvcInfoCallback(private val promise: Promise) :
    (Result<Device?, Exception>) -> Unit {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {

                val device = result.successValue

                // A successful lookup that finds no record is treated as an error and rejects with
                // DatabaseRecordNotFound instead of resolving null.
                if (device == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    DeviceServices.instance.getAllApplication(
                        device,
                        AvcInfoListCallback(promise)
                    )
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
