/*
 * Converts a successful device list into a bridge array for the promise, and rejects the promise
 * with the exception when the Result is a failure.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal class DeviceListArrayHandler(private val promise: Promise) :
    (Result<List<Device>,Exception>) -> Unit {

    override fun invoke(result: Result<List<Device>,Exception>) {
        when (result) {
            is Result.Success -> {
                val devices = result.successValue
                val devicesArray = Arguments.createArray()
                // One pushed map per device keeps the JavaScript array in the same order and
                // length as the list.
                for (device in devices) {
                    devicesArray.pushMap(device.toJsObjectMap())
                }
                promise.resolveValid(devicesArray)
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
