/*
 * Turns a client-list Result into a promise outcome: on success it can persist each client through
 * ClientRepository, then resolves with a map whose data key holds the clients as a readable array;
 * a failure rejects with the error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Client
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import clients.ClientRepository

internal class ClientListHandler(
    private val skipSave: Boolean,
    private val promise: Promise
) : (Result<List<Client>, Exception>) -> Unit {
    override fun invoke(result: Result<List<Client>, Exception>) {
        when (result) {
            is Result.Success -> {
                val clients = result.successValue
                // When skipSave is true the clients go straight to the promise without being
                // saved.
                if (!skipSave) {
                    clients.forEach { ClientRepository.saveClient(deviceClient = it) }
                }
                promise.resolveValid(
                    Arguments.createMap().apply {
                        putArray("data", clients.toReadableArray())
                    }
                )
            }

            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
