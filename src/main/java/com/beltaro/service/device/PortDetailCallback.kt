/*
 * Finds the port named portName in a successful port list and resolves the promise with the Port
 * object itself, not a converted map. A failed result rejects with its own error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Port
import com.facebook.react.bridge.Promise

/**
 * PortDetailCallback.kt
 *
 * Get port Detail by port name
 *
 */
internal class PortDetailCallback(
    private val promise: Promise,
    private val portName: String
) : ((Result<List<Port>, Exception>) -> Unit) {

    override fun invoke(resp: Result<List<Port>, Exception>) {
        when (resp) {
            is Result.Success -> {
                // find returns the first match. With no match or an empty list, the promise is
                // rejected with DatabaseRecordNotFound.
                resp.successValue.find {
                    it.name == portName
                }?.let {
                    promise.resolveValid(it)
                } ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                }
            }
            is Result.Failure -> promise.reject(resp.failureError)
        }
    }
}
