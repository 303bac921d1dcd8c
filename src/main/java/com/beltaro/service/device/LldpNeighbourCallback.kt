package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.LLDPNeighbour
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * LldpNeighbourCallback.kt
 *
 * Returns a promise with particular port lldp neighbour details based on the port name,
 * or an empty map when there is none.
 *
 */
internal class LldpNeighbourCallback(
    private val promise: Promise,
    private val portName: String
) : ((Result<List<LLDPNeighbour>, Exception>) -> Unit) {

    override fun invoke(result: Result<List<LLDPNeighbour>, Exception>) {
        when (result) {
            is Result.Success -> {
                // Neighbours are filtered by exact port name, and the first match is resolved.
                // With no match or an empty list, it resolves an empty map instead of rejecting.
                result.successValue.filter {
                    it.portName == portName
                }.let {
                    (it.firstOrNull() ?: Arguments.createMap()).let { res ->
                        promise.resolveValid(res)
                    }
                }
            }
            is Result.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }
}
