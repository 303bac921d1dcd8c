/*
 * Settles the promise from a port list result. Unlike PortListCallback, the list is resolved as
 * is, without conversion, and a failure rejects with its error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Port
import com.facebook.react.bridge.Promise

/**
 * PortListResponseCallback.kt
 *
 * Resolves the promise with the port list
 *
 */
internal class PortListResponseCallback(
    private val promise: Promise
) : ((Result<List<Port>, Exception>) -> Unit) {

    override fun invoke(resp: Result<List<Port>, Exception>) {
        // Nothing is filtered here, so an empty list also resolves.
        when (resp) {
            is Result.Success -> promise.resolveValid(resp.successValue)
            is Result.Failure -> promise.reject(resp.failureError)
        }
    }

}
