/*
 * Resolves the promise with every port of a successful result, converted by toReadableArray before
 * it is handed to React Native. A failure rejects with the error it carries.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Port
import com.facebook.react.bridge.Promise

/**
 * PortListCallback.kt
 * 
 * Returns a promise with a ReadableArray of Port
 * 
 */
internal class PortListCallback(
    private val promise: Promise
) : ((Result<List<Port>, Exception>) -> Unit) {
    
    override fun invoke(result: Result<List<Port>, Exception>) {
        when (result) {
            is Result.Success -> {
                // An empty list is still a success, so it is converted and resolved rather than
                // rejected.
                promise.resolveValid(result.successValue.toReadableArray())
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
