/*
 * Settles a React Native promise with a Client result: success goes through resolveValid and
 * failure rejects with the exception. ClientDetailLookupCallback uses it for the client detail it
 * requests after the device lookup.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Client
import com.facebook.react.bridge.Promise

/**
 * Resolves client information
 *
 * @param promise
 */
internal class ClientResultCallback(private val promise: Promise) :
    (Result<Client, Exception>) -> Unit {
    override fun invoke(result: Result<Client, Exception>) {
        when (result) {
            is Result.Success -> promise.resolveValid(result.successValue)
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
