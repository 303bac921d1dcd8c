/*
 * Passes a fetched switch stack list to JS. On success the list is converted with toReadableArray
 * and resolved. On failure the promise is rejected with the fetch error unchanged.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.SwitchStackInfo
import com.facebook.react.bridge.Promise

class SwitchStackListCallback(private val promise: Promise) :
    Function1<Result<List<SwitchStackInfo>, Exception>, Unit> {
    override fun invoke(result: Result<List<SwitchStackInfo>, Exception>) {
        when (result) {
            is Result.Success -> promise.resolveValid(result.successValue.toReadableArray())
            is Result.Failure -> promise.reject(result.failureError)
        }
    }

}
