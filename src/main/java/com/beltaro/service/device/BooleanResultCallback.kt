/*
 * Resolves a React Native promise directly with a Boolean result, using plain resolve rather than
 * resolveValid, and rejects with the carried exception when the result is a Failure.
 */
package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise

/**
 * Resolves boolean result
 *
 * @param promise
 */
internal class BooleanResultCallback(private val promise: Promise) :
    (Result<Boolean, Exception>) -> Unit {
    override fun invoke(result: Result<Boolean, Exception>) {
        when (result) {
            is Result.Success -> promise.resolve(result.successValue)
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
