/*
 * Settles a promise from a list of interferers that needs no device lookup first. On success it
 * resolves { data: [...] } built by toReadableArray; on failure it rejects with the carried error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Interferer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

class InterfererListResultCallback(
        private val promise: Promise
) : (Result<List<Interferer>, Exception>) -> Unit {
    override fun invoke(result: Result<List<Interferer>, Exception>) {
        when (result) {
            is Result.Success -> {
                // This uses the same "data" wrapper shape as the device-based interferer callback,
                // so both reach JavaScript in the same form.
                val data = Arguments.createMap()
                data.putArray("data", result.successValue.toReadableArray())
                promise.resolveValid(data)
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
