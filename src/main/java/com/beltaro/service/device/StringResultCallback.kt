/*
 * Hands a String result to a React Native promise through resolveValid, in contrast to the plain
 * resolve in ResolveStringCallback, and rejects with the carried exception when the result is a
 * Failure.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.facebook.react.bridge.Promise

/**
 * Resolves string result
 *
 * @param promise
 */
internal class StringResultCallback(private val promise: Promise) :
    (Result<String, Exception>) -> Unit {

    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> promise.resolveValid(result.successValue)
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
