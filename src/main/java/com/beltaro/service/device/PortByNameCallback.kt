/*
 * Picks the port whose name equals portName from a successful port list and resolves the promise
 * with that port's JS object map. A failed result rejects with the error it carries.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.Port
import com.facebook.react.bridge.Promise

/**
 * PortByNameCallback.kt
 *
 * Get Port Information by details of port by name
 *
 */
internal class PortByNameCallback(
    private val promise: Promise,
    private val portName: String
) : ((Result<List<Port>, Exception>) -> Unit) {

    override fun invoke(result: Result<List<Port>, Exception>) {
        when (result) {
            is Result.Success -> {
                // If names repeat, firstOrNull takes the earliest match. No match, which includes
                // an empty list, rejects with PortNotExists.
                result.successValue.firstOrNull {
                    it.name == portName
                }?.let {
                    promise.resolveValid(it.toJsObjectMap())
                } ?: run {
                    promise.reject(DeviceDriverError.PortNotExists.exception)
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
