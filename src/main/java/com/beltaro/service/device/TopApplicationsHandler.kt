/*
 * Resolves a promise with top applications wrapped in a map whose data key holds them as a
 * readable array, or rejects it with the failure's exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.TopApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal class TopApplicationsHandler(private val promise: Promise) :
    (Result<List<TopApplication>,Exception>) -> Unit {

    override fun invoke(result: Result<List<TopApplication>,Exception>) {
        when (result) {
            is Result.Success -> {
                val data = Arguments.createMap().apply {
                    // The list is nested under data rather than resolved as a bare array.
                    putArray("data", result.successValue.toReadableArray())
                }
                promise.resolve(data)
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
