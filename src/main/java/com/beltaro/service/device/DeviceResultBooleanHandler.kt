/*
 * Reports only whether a device operation succeeded: success resolves the promise with true and
 * drops the returned device, while failure rejects with its exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

internal class DeviceResultBooleanHandler(private val promise: Promise) :
    (Result<Device, Exception>) -> Unit {
    override fun invoke(result: Result<Device, Exception>) {
        when (result) {
            is Result.Success -> {
                val newDevice = result.successValue
                promise.resolve(true)
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
