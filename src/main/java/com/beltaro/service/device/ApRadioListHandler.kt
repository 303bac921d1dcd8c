/*
 * Settles a React Native promise from an AP radio lookup result. On success it converts the radio
 * list, puts it under a "data" key in a new bridge map and resolves through resolveValid. On
 * failure it rejects with the carried exception.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.ApRadio
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

class ApRadioListHandler(private val promise: Promise) : (Result<List<ApRadio>, Exception>) -> Unit {
    override fun invoke(resp: Result<List<ApRadio>, Exception>) {
        when(resp){
            is Result.Success -> {
                val data = Arguments.createMap().apply {
                    putArray("data", resp.value.toReadableArray())
                }
                promise.resolveValid(data)
            }
            is Result.Failure -> {
                promise.reject(resp.error)
            }
        }
    }
}
