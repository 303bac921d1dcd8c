/*
 * Chains a device lookup into DeviceServices.getTopApplication and settles one React Native
 * promise from whichever step ends the chain. A null device rejects with record-not-found, a
 * lookup or request failure rejects with that error, and a success resolves with a map.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Looks up device data for a stored device. isCachedData is passed through to getTopApplication
 * unchanged.
 */
class TopApplicationLookupCallback(private val promise: Promise, private val isCachedData: Boolean) :
    Function1<Result<Device?, Exception>, Unit> {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                if (result.successValue == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    // The device is non-null in this branch, so the assertion cannot fail.
                    DeviceServices.instance.getTopApplication(
                        result.successValue!!, isCachedData
                    ) {
                        when (it) {
                            is Result.Success -> {
                                promise.resolveValid(Arguments.createMap().apply {
                                    // The result is a String stored with putString under data. JS
                                    // reads result.data as text, not as a nested map as it does in
                                    // the AP info callback.
                                    putString("data", it.successValue)
                                })
                            }
                            is Result.Failure -> {
                                promise.reject(it.failureError)
                            }
                        }
                    }
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
