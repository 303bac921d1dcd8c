/*
 * Converts a successful list of Device objects into a React Native WritableArray, adding one map
 * per device from toJsObjectMap in list order. The promise is resolved with that array, and a
 * failure rejects it with the exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray

/**
 * Resolves array storing list devices
 *
 * @param promise
 */
internal class DeviceListArrayCallback(private val promise: Promise) :
    (Result<List<Device>, Exception>) -> Unit {
    override fun invoke(result: Result<List<Device>, Exception>) {
        when (result) {
            is Result.Success -> {
                // An empty device list still resolves, with an empty array.
                val array: WritableArray = Arguments.createArray()
                result.successValue.forEach { device ->
                    array.pushMap(device.toJsObjectMap())
                }
                promise.resolveValid(array)
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
