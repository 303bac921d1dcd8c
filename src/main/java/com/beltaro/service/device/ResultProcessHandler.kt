/*
 * Forwards a string result and its promise to the service's defaultResultProcess, which decides
 * how the promise is settled.
 */
package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise

class ResultProcessHandler(private val service: DeviceDataService, private val promise: Promise) : (Result<String, Exception>) -> Unit {
    override fun invoke(
        it: Result<String, Exception>
    ) {
        service.defaultResultProcess(it, promise)
    }
}
