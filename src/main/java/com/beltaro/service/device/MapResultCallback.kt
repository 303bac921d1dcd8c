/*
 * Resolves a React Native promise with a map of String to Boolean, converted through
 * toWritableMap, using plain resolve rather than resolveValid. It rejects with the exception when
 * the result is a Failure.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.toWritableMap
import com.facebook.react.bridge.Promise

/**
 * Resolves map result
 *
 * @param promise
 */
internal class MapResultCallback(private val promise: Promise) :
    (Result<Map<String, Boolean>, Exception>) -> Unit {
    override fun invoke(result: Result<Map<String, Boolean>, Exception>) {
        when (result) {
            is Result.Success -> promise.resolve(result.successValue.toWritableMap())
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
