/*
 * Bridges a result holding a list of AvcInfo to a React Native promise: on success the list is
 * converted with toReadableArray and passed to resolveValid, and on failure the promise is
 * rejected with the carried exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.site.model.AvcInfo
import com.facebook.react.bridge.Promise

/**
 * Resolves Avc information list
 *
 * @param promise
 */
internal class AvcInfoListCallback(private val promise: Promise) :
    (Result<List<AvcInfo>, Exception>) -> Unit {

    override fun invoke(result: Result<List<AvcInfo>, Exception>) {
        // DeviceAvcInfoCallback creates this callback once the device record has been found.
        when (result) {
            is Result.Success -> promise.resolveValid(result.successValue.toReadableArray())
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
