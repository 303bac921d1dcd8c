/*
 * Resolves the promise with the JS object map of the first port whose name equals portName. It
 * rejects with PortNotExists when the successful list has no such port, and a failed result
 * rejects with its own error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.Port
import com.facebook.react.bridge.Promise

/**
 * PortNameCallback.kt
 *
 * Returns a promise having particular port details from the port list based on the port name.
 *
 */
internal class PortNameCallback(
    private val promise: Promise,
    private val portName: String
) : ((Result<List<Port>, Exception>) -> Unit) {

    override fun invoke(result: Result<List<Port>, Exception>) {
        when (result) {
            is Result.Success -> {
                // Matching uses exact string equality, so a name that differs only in case counts
                // as no match. An empty list always ends in the reject branch.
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
