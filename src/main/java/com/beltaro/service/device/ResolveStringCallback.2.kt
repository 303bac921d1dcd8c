package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.facebook.react.bridge.Promise

/**
 *
 * A callback that resolves the Result on success and rejected promise on failure.
 *
 */
internal class ResolveStringCallback(
    private val promise: Promise
) : ((Result<String, Exception>) -> Unit) {

    /**
     * Each call settles the promise once: the string is resolved through resolveValid, and a
     * failure rejects with its exception.
     */
    override fun invoke(resp: Result<String, Exception>) {
        when (resp) {
            is Result.Success -> promise.resolveValid(resp.get())
            is Result.Failure -> promise.reject(resp.failure)
        }
    }
}
