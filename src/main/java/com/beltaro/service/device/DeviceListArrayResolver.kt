package com.beltaro.service.device

import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import app.result.Result

/**
 * Resolves a list of [Device] objects into a React Native [WritableArray]
 * of maps via `Device.toJsObjectMap()`.
 *
 * @param promise Request promise.
 * @constructor Creates a [DeviceListArrayResolver].
 */
internal class DeviceListArrayResolver(
    private val promise: Promise
) : (Result<List<Device>, Exception>) -> Unit {

    override fun invoke(devicesResult: Result<List<Device>, Exception>) {
        when (devicesResult) {
            is Result.Success -> {
                // An empty list still resolves, with an empty array rather than a rejection.
                val devices = devicesResult.value
                val array: WritableArray = Arguments.createArray()
                // Order is kept: element i of the array is the map of devices[i].
                devices.forEach { array.pushMap(it.toJsObjectMap()) }
                promise.resolveValid(array)
            }
            is Result.Failure -> promise.reject(devicesResult.error)
        }
    }
}
