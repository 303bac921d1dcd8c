/*
 * Passes each Result to a required callback after rebuilding it as a new success or failure that
 * carries the same value or error.
 */
package com.beltaro.service.device

import app.result.Result

private class ResultCallbackAdapter(
    private val callback: (Result<String, Exception>) -> Unit
) : (Result<String, Exception>) -> Unit {

    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> callback(Result.success(result.value))
            is Result.Failure -> callback(Result.failure(result.error))
        }
    }
}
