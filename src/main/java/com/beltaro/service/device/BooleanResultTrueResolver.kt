/*
 * Settles a request promise from a Boolean operation result, resolving with true on every success,
 * whatever Boolean it carries, and rejecting with the carried exception on failure.
 */
package com.beltaro.service.device

import com.facebook.react.bridge.Promise
import app.result.Result

internal class BooleanResultTrueResolver(
    private val promise: Promise
) : (Result<Boolean, Exception>) -> Unit {

    override fun invoke(result: Result<Boolean, Exception>) {
        when (result) {
            is Result.Success -> {
                result.value
                promise.resolve(true)
            }
            is Result.Failure -> promise.reject(result.error)
        }
    }
}
