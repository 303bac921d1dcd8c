/*
 * Resolves a React Native promise directly with a String result using plain resolve, unlike
 * StringResultCallback, which uses resolveValid. It rejects with the exception on Failure.
 */
package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise

/**
 * Resolves string output
 *
 * @param promise
 */
internal class ResolveStringCallback(private val promise: Promise) :
    (Result<String, Exception>) -> Unit {
    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> promise.resolve(result.successValue)
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
