/*
 * Chains two callbacks for rogue access point data. The outer one takes a device lookup result
 * and, when a device is present, starts a rogue AP fetch through DeviceServices, handing its
 * promise to the nested resolver. The nested resolver wraps the fetched list as a readable array
 * under a data key. Each stage rejects with the carried exception on failure.
 */
package com.beltaro.service.device

import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.RogueAP
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import app.result.Result

internal class RogueAPFetcher(
    private val promise: Promise,
    private val isCachedData: Boolean
) : (Result<Device?, Exception>) -> Unit {

    override fun invoke(deviceResult: Result<Device?, Exception>) {
        when (deviceResult) {
            is Result.Success -> {
                // A null device counts as a missing record, so the promise is rejected with
                // DatabaseRecordNotFound and no fetch is started.
                val device = deviceResult.value ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                val deviceServices = DeviceServices.instance
                // isCachedData passes through unchanged. RogueAPMapResolver settles the
                // promise from the fetch result.
                deviceServices.getRogueAPs(device, isCachedData, RogueAPMapResolver(promise))
            }
            is Result.Failure -> promise.reject(deviceResult.error)
        }
    }

    class RogueAPMapResolver(
        private val promise: Promise
    ) : (Result<List<RogueAP>, Exception>) -> Unit {

        override fun invoke(resp: Result<List<RogueAP>, Exception>) {
            when (resp) {
                is Result.Success -> {
                    val array = resp.value
                    // JS receives an object shaped like {data: [...]}; an empty list still
                    // resolves, giving data an empty array.
                    val map: WritableMap = Arguments.createMap().apply {
                        putArray("data", array.toReadableArray())
                    }
                    promise.resolveValid(map)
                }
                is Result.Failure -> promise.reject(resp.error)
            }
        }
    }
}
