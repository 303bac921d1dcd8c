package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.MeshConnection
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * MeshConnectionCallback.kt
 *
 * Puts the mesh connection under "data" in a map which can be sent to the javascript environment
 *
 */
internal class MeshConnectionCallback(
    private val promise: Promise
) : ((Result<MeshConnection, Exception>) -> Unit) {

    /**
     * Success resolves with a map whose single "data" entry holds the converted mesh connection.
     * The JavaScript side reads the connection under that key.
     */
    override fun invoke(resp: Result<MeshConnection, Exception>) {
        when (resp) {
            is Result.Success -> Arguments.createMap().also {
                it.putMap("data", resp.successValue.toJsObjectMap())
            }.let {
                promise.resolveValid(it)
            }
            is Result.Failure -> promise.reject(resp.failureError)
        }
    }
}
