/*
 * Turns a successful list of MacFilterData into blocked clients by passing it to the
 * DeviceDataService given at construction, then resolves the promise with the result.
 * BlockedClientsLookupCallback creates this callback after it loads the device and requests its
 * MAC filter list.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.MacFilterData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Reads blocked clients from mac filter and resolve value
 *
 * @param promise
 */
internal class BlockedClientsCallback(
    private val service: DeviceDataService,
    private val promise: Promise
) : (Result<List<MacFilterData>, Exception>) -> Unit {

    override fun invoke(result: Result<List<MacFilterData>, Exception>) {
        when (result) {
            is Result.Success -> {

                val hosts = result.successValue

                // The blocked clients are put in a new WritableMap under the "data" key, so the
                // promise resolves with an object rather than a bare array.
                val map: WritableMap = Arguments.createMap().apply {
                    putArray(
                        "data",
                        service.getBlockedClientsFromMacFilterDataList(hosts).toReadableArray()
                    )
                }
                promise.resolveValid(map)
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
