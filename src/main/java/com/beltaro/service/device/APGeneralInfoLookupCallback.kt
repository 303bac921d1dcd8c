/*
 * Bridges a device lookup result to a React Native promise. A null device rejects with a
 * record-not-found error, and a failed lookup rejects with its own error. A found device starts a
 * second asynchronous request, getAPGeneralInfo, and its outcome settles the same promise inside
 * the nested callback.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Fetches general AP info for a stored device. isCachedData is passed through to
 * getAPGeneralInfo unchanged.
 */
class APGeneralInfoLookupCallback(private val promise: Promise, private val isCachedData: Boolean) :
    Function1<Result<Device?, Exception>, Unit> {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                if (result.successValue == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    // The non-null assertion holds because the null case is handled in the branch
                    // above.
                    DeviceServices.instance.getAPGeneralInfo(
                        result.successValue!!, isCachedData
                    ) {
                        when (it) {
                            is Result.Success -> {
                                promise.resolveValid(Arguments.createMap().apply {
                                    // The converted info is nested under the key data, so JS reads
                                    // it as result.data rather than as the top-level object.
                                    putMap("data", it.successValue.toJsObjectMap())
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
