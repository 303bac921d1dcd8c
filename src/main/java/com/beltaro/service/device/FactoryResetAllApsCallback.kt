/*
 * Factory resets the single device found by a lookup through DeviceServices.factoryResetAp. It
 * rejects with record-not-found when the lookup yields null, and with the lookup's own error when
 * the lookup fails.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

class FactoryResetAllApsCallback(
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
                    DeviceServices.instance.factoryResetAp(result.successValue!!) {
                        // The reset outcome is passed, along with the promise, to the service's
                        // defaultResultProcess. This callback does not settle the promise itself
                        // on this path.
                        service.defaultResultProcess(it, promise)
                    }
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
