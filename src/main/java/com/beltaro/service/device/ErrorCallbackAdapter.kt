/*
 * Adapts a callback that takes a nullable Exception so it can receive a string Result, where null
 * signals success and the success value is dropped.
 */
package com.beltaro.service.device

import app.result.Result

private class ErrorCallbackAdapter(
    private val callback: (Exception?) -> Unit
) : (Result<String, Exception>) -> Unit {

    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> callback(null)
            is Result.Failure -> callback(result.error)
        }
    }
}
