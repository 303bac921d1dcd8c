package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise

/**
 *
 * A callback that resolves the Result on success and rejected promise on failure.
 *
 */
internal class BooleanCallback(
    private val promise: Promise
) : ((Result<Boolean, Exception>) -> Unit) {

    /**
     * The boolean is resolved with plain resolve, not resolveValid. A failure rejects with its
     * exception.
     */
    override fun invoke(result: Result<Boolean, Exception>) {
        when (result) {
            is Result.Success -> promise.resolve(result.successValue)
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
