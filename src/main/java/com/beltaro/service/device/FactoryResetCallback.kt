/*
 * Runs a factory reset through DeviceServices.factoryReset once a device lookup succeeds. Lookup
 * failures reject directly and a null device rejects with record-not-found. Only the reset's own
 * outcome is routed through the service.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

/**
 * Factory resets a stored device and hands the outcome to the service's default result handling.
 */
class FactoryResetCallback(
    private val promise: Promise,
    private val service: DeviceDataService,
) :
    Function1<Result<Device?, Exception>, Unit> {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                if (result.successValue == null) {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                } else {
                    DeviceServices.instance.factoryReset(result.successValue!!) {
                        // This is the same hand-off as in FactoryResetAllApsCallback, but it
                        // follows factoryReset rather than factoryResetAp.
                        service.defaultResultProcess(it, promise)
                }
            }
        }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
