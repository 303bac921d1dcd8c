package com.beltaro.service.device

import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import app.result.Result

/**
 * Resolves a list of [Device] objects into a [WritableArray] of
 * the first non-mesh access point and all switches, rejecting if none are found.
 *
 * @param promise Request promise.
 * @constructor Creates an [AccessPointListResolver].
 */
internal class AccessPointListResolver(
    private val promise: Promise
) : (Result<List<Device>, Exception>) -> Unit {

    override fun invoke(deviceResult: Result<List<Device>, Exception>) {
        when (deviceResult) {
            is Result.Success -> {
                val devices = deviceResult.value
                val filteredDevices = ArrayList<Device>()
                // Only the first access point that is not a mesh AP is kept; any later ones are
                // dropped.
                devices.find { it.isAccessPoint && !it.isMeshAP }?.let { filteredDevices.add(it) }
                // Switches follow that access point in list order. E.g. [mesh AP, AP1, switch,
                // AP2] gives [AP1, switch].
                filteredDevices.addAll(devices.filter { it.isSwitch })
                // An empty list, or one with no matching device, rejects as not found instead of
                // resolving an empty array.
                if (filteredDevices.isNullOrEmpty()) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                val array: WritableArray = Arguments.createArray()
                filteredDevices.forEach { array.pushMap(it.toJsObjectMap()) }
                promise.resolveValid(array)
            }
            is Result.Failure -> promise.reject(deviceResult.error)
        }
    }
}
