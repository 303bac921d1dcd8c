/*
 * Resolves the rogue access point neighbours of a looked-up device for JavaScript. The device
 * result is checked first. Only a non-null device leads to getDeviceRogueApList with the stored
 * isLocal flag, and the neighbour list comes back as { data: [...] }. Each branch here either
 * rejects or hands off to the inner callback, which resolves or rejects.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.RogueAPNeighbour
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

class RogueNeighboursLookupCallback(
    private val promise: Promise,
    private val isLocal: Boolean,
): (Result<Device?, Exception>) -> Unit {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                val device = result.successValue
                if (device == null) {
                    // A missing record becomes a rejection rather than an empty list, so the
                    // caller can tell a missing device from a device that has no neighbours.
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    DeviceServices.instance.getDeviceRogueApList(device, isLocal, fun(result: Result<List<RogueAPNeighbour>, Exception>) {
                        when (result) {
                            is Result.Success -> {
                                // The list is nested under "data", giving the result the same
                                // shape as the interferer lookups.
                                val data = Arguments.createMap()
                                data.putArray("data", result.successValue.toReadableArray())
                                promise.resolveValid(data)
                            }
                            is Result.Failure -> {
                                promise.reject(result.failureError)
                            }
                        }
                    })
                }

            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
