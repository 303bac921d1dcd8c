/*
 * Turns a boolean Result into a promise outcome: any success resolves with true regardless of the
 * boolean inside, and a failure rejects with its exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise

internal class BooleanResultHandler(private val promise: Promise) :
    (Result<Boolean,Exception>) -> Unit {

    override fun invoke(result: Result<Boolean,Exception>) {
        when (result) {
            is Result.Success -> {
                val response = result.successValue
                promise.resolve(true)
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
