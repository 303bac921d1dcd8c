/*
 * Turns a device lookup result into that device's interface connections for JavaScript. A failed
 * lookup or a failed connection read rejects with its error, and a missing record rejects with a
 * not-found database error. Otherwise toJsObjectMap converts the connections, and they are
 * resolved inside a map under "data". isLocal is passed to the service unchanged.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.viewmodel.InterfaceConnections
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

class InterfaceConnectionsLookupCallback(
    private val promise: Promise,
    private val isLocal: Boolean,
): (Result<Device?, Exception>) -> Unit {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                val device = result.successValue
                if (device == null) {
                    // A null device means the lookup succeeded but matched nothing, so there is
                    // nothing to query.
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    DeviceServices.instance.getInterfaceConnections(device, isLocal, fun(result: Result<InterfaceConnections, Exception>) {
                        when (result) {
                            is Result.Success -> {
                                val data = Arguments.createMap()
                                // putMap is used here, unlike in the list callbacks, because the
                                // connections are one object: JavaScript gets { data: {...} }.
                                data.putMap("data", result.successValue.toJsObjectMap())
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
