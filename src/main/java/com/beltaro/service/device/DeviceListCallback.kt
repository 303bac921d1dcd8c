/*
 * Builds a WritableArray from a successful Device list by pushing each device's toJsObjectMap
 * result in order, then resolves the promise with it through resolveValid. On failure the promise
 * is rejected with the carried exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray

/**
 * Parses list of devices and resolves value
 *
 * @param promise
 */
internal class DeviceListCallback(private val promise: Promise) :
    (Result<List<Device>, Exception>) -> Unit {

    override fun invoke(result: Result<List<Device>, Exception>) {
        when (result) {
            is Result.Success -> {

                // With no devices the array stays empty and is resolved as-is.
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
