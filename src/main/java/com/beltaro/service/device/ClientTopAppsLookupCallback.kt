/*
 * Continues a top-apps request once the device lookup finishes: a found device goes to
 * DeviceServices with the client MAC address and the cache flag, and TopApplicationsHandler turns
 * that reply into the promise result.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

internal class ClientTopAppsLookupCallback(
    private val promise: Promise,
    private val clientMacAddress: String,
    private val isCachedData: Boolean
) : (Result<Device?, Exception>) -> Unit {
    override fun invoke(deviceResult: Result<Device?, Exception>) {
        when (deviceResult) {
            is Result.Success -> {
                val newDevice = deviceResult.successValue
                // A successful lookup that finds no device counts as a missing record, so the
                // promise is rejected and no top-apps request is made.
                if (newDevice == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                DeviceServices.instance.getClientTopApps(
                    newDevice, clientMacAddress, isCachedData,
                    TopApplicationsHandler(promise)
                )
            }
            is Result.Failure -> {
                promise.reject(deviceResult.failureError)
            }
        }
    }
}
