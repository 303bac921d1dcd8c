/*
 * Takes a device record result, then asks DeviceServices for that device's WLAN radios. It passes
 * the promise on to ApRadioListHandler, which settles it.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise

class ApRadiosLookupCallback(private val promise: Promise, private val isCachedData: Boolean): (Result<Device?, java.lang.Exception>) -> Unit {
    override fun invoke(result: Result<Device?, java.lang.Exception>) {
        when (result) {
            is Result.Success -> {
                // A null device rejects with a record-not-found error, and no radio request is
                // made.
                result.value?.let {
                    DeviceServices.instance.getAPWLanRadios(it, isCachedData, ApRadioListHandler(promise))
                } ?: promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            }
            is Result.Failure -> {
                promise.reject(result.error)
            }
        }
    }
}
