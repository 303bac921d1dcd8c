package com.beltaro.service.device

import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise
import app.result.Result

/**
 * Takes a looked-up [Device] and fetches its port list with the given flag.
 * Rejects when the device is missing or the lookup failed.
 */
internal class PortsModeLookupCallback(
    private val promise: Promise,
    private val isCachedData: Boolean
) : (Result<Device?, Exception>) -> Unit {

    override fun invoke(deviceResult: Result<Device?, Exception>) {
        when (deviceResult) {
            is Result.Success -> {
                // A success can still carry a null device. That case rejects as not found and
                // returns before any port fetch starts.
                val device = deviceResult.value ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                val deviceServices = DeviceServices.instance
                // The promise goes on to PortListResponseCallback; nothing in this branch resolves
                // it.
                deviceServices.getPortsModeWithVlanInfo(device, isCachedData, PortListResponseCallback(promise))
            }
            is Result.Failure -> promise.reject(deviceResult.error)
        }
    }
}
