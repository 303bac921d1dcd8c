/*
 * Settles a promise from an integer Result: success resolves with the value converted to Double,
 * so 5 resolves as 5.0, and failure rejects with its exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.facebook.react.bridge.Promise

internal class IntegerResultHandler(private val promise: Promise) :
    (Result<Int, Exception>) -> Unit {
    override fun invoke(result: Result<Int, Exception>) {
        when (result) {
            is Result.Success -> {
                promise.resolveValid(result.successValue.toDouble())
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
