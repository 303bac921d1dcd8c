/*
 * Rebuilds each Result as a new success or failure with the same value or error and passes it to
 * an optional callback. When the callback is null, the result is dropped silently.
 */
package com.beltaro.service.device

import app.result.Result

private class NullableResultForwarder(
    private val callback: ((Result<String, Exception>) -> Unit)?
) : (Result<String, Exception>) -> Unit {

    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> callback?.invoke(Result.success(result.value))
            is Result.Failure -> callback?.invoke(Result.failure(result.error))
        }
    }
}
