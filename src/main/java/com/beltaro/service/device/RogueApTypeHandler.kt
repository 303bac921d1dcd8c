/*
 * Sets a device's rogue access point type after looking the device up: a found device goes to
 * DeviceServices.updateRogueAP with the MAC address and the parsed type, and StringResultHandler
 * hands the string reply to the service's default processing.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.RogueAPType
import com.facebook.react.bridge.Promise

internal class RogueApTypeHandler(
    private val promise: Promise,
    private val apType: String,
    private val macAddress: String,
    private val service: DeviceDataService
) : (Result<Device?, Exception>) -> Unit {

    override fun invoke(deviceQueryResult: Result<Device?, Exception>) {
        when (deviceQueryResult) {
            is Result.Success -> {
                // A null device rejects with DatabaseRecordNotFound and skips the update, so
                // apType is never parsed in that case.
                if (deviceQueryResult.successValue == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                DeviceServices.instance.updateRogueAP(
                    deviceQueryResult.successValue!!,
                    macAddress,
                    RogueAPType.fromString(apType),
                    StringResultHandler(service, promise)
                )
            }
            is Result.Failure -> {
                promise.reject(deviceQueryResult.failureError)
            }
        }
    }
}
