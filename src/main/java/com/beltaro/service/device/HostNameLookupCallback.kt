/*
 * Chains a device lookup into a host name request: a found device goes to
 * DeviceServices.getDeviceHostName, and StringResultForwarder passes the string Result it yields
 * to the service's default processing to settle the promise.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

internal class HostNameLookupCallback(
    private val promise: Promise,
    private val service: DeviceDataService
) : (Result<Device?, Exception>) -> Unit {
    override fun invoke(deviceResult: Result<Device?, Exception>) {
        when (deviceResult) {
            is Result.Success -> {
                // A missing device rejects with DatabaseRecordNotFound and returns before any host
                // name request.
                if (deviceResult.successValue == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                DeviceServices.instance.getDeviceHostName(
                    deviceResult.successValue!!,
                    StringResultForwarder(service, promise)
                )
            }
            is Result.Failure -> promise.reject(deviceResult.failureError)
        }
    }
}
