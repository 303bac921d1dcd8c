/*
 * Hands each string Result, together with the stored promise, to defaultResultProcess on the given
 * DeviceDataService to settle it.
 */
package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise

internal class StringResultHandler(
    private val service: DeviceDataService,
    private val promise: Promise
) : (Result<String,Exception>) -> Unit {
    override fun invoke(result: Result<String, Exception>) {
        service.defaultResultProcess(result, promise)
    }
}
