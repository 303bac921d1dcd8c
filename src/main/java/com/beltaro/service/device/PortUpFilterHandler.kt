/*
 * Settles a promise with only the ports whose operational status is Up, converted to a bridge
 * array. A failed port query rejects with its exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Port
import com.beltaro.features.device.model.PortStatus
import com.facebook.react.bridge.Promise

class PortUpFilterHandler(private val promise: Promise): (Result<List<Port>, Exception>) -> Unit{
    override fun invoke(result: Result<List<Port>, Exception>) {
        when (result) {
            is Result.Success -> {
                // Ports in any other status are dropped before conversion. If no port is Up, an
                // empty list is converted.
                promise.resolveValid(result.value.filter {
                    it.operStatus == PortStatus.Up
                }.toReadableArray())
            }
            is Result.Failure -> {
                promise.reject(result.error)
            }
        }
    }
}
