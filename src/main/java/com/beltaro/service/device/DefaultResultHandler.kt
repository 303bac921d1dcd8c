/*
 * Fits a Boolean result to the callback shape, then hands it and the promise to the service's
 * defaultResultProcess to settle.
 */
package com.beltaro.service.device

import app.result.Result
import com.facebook.react.bridge.Promise

class DefaultResultHandler(private val service: DeviceDataService, private val promise: Promise): (Result<Boolean, java.lang.Exception>) -> Unit{
    override fun invoke(result: Result<Boolean, java.lang.Exception>) {
        service.defaultResultProcess(result, promise)
    }
}
