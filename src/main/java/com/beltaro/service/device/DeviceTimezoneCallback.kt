/*
 * Sends a timezone result to JS. On success the first when resolves the promise with the timezone
 * as a JS map, and on failure the second when rejects it with the error. The other branch of each
 * when has no effect.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.features.device.model.DeviceTimezone
import com.facebook.react.bridge.Promise

class DeviceTimezoneCallback(private val promise: Promise) :
    Function1<Result<DeviceTimezone, Exception>, Unit> {
    override fun invoke(result: Result<DeviceTimezone, Exception>) {
        when (result) {
            is Result.Success -> promise.resolve(result.successValue.toJsObjectMap())
            is Result.Failure -> result.failureError
        }
        when (result) {
            is Result.Success -> result.successValue
            is Result.Failure -> promise.reject(result.failureError)
        }
    }

}
