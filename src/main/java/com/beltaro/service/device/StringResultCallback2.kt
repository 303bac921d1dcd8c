package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.facebook.react.bridge.Promise

/**
 *
 * A callback that resolves the Result on success and rejected promise on failure.
 *
 */
internal class StringResultCallback2(
    private val promise: Promise
) : ((Result<String, Exception>) -> Unit) {

    /**
     * This has the same contract as ResolveStringCallback. Success resolves the string through
     * resolveValid, and failure rejects with the carried exception.
     */
    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> {
                promise.resolveValid(result.successValue)
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
