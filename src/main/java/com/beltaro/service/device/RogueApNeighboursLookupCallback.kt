package com.beltaro.service.device

import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.RogueAPNeighbour
import com.facebook.react.bridge.Promise
import app.result.Result

/**
 * Takes a looked-up [Device], then fetches neighboring access points
 * for the given device. Resolves with the [RogueAPNeighbour] objects as a readable array.
 *
 * @param promise Request promise.
 * @param apMacAddress The MAC address of the access point whose neighbours are read.
 * @constructor Creates a [RogueApNeighboursLookupCallback].
 */
internal class RogueApNeighboursLookupCallback(
    private val promise: Promise,
    private val apMacAddress: String
) : (Result<Device?, Exception>) -> Unit {

    /**
     * The lookup result carries the Device. apMacAddress is captured separately and is passed to the
     * neighbour fetch together with the looked-up device.
     */
    override fun invoke(resbody: Result<Device?, Exception>) {
        when (resbody) {
            is Result.Success -> {
                // A success with no device rejects as not found and stops before the neighbour
                // fetch.
                val device = resbody.value ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                val deviceServices = DeviceServices.instance
                // RogueAPNeighbourArrayResolver settles the promise from the neighbour fetch
                // result.
                deviceServices.getRogueApNeighbours(device, apMacAddress, RogueAPNeighbourArrayResolver(promise))
            }
            is Result.Failure -> promise.reject(resbody.error)
        }
    }

    /**
     * Resolves a list of [RogueAPNeighbour] objects into a React Native readable array.
     *
     * @param promise Request promise.
     * @constructor Creates a RogueAPNeighbourArrayResolver.
     */
    class RogueAPNeighbourArrayResolver(
        private val promise: Promise
    ) : (Result<List<RogueAPNeighbour>, Exception>) -> Unit {

        /**
         * Resolves with a bare array, unlike RogueAPMapResolver, which nests its list under
         * "data".
         */
        override fun invoke(resp: Result<List<RogueAPNeighbour>, Exception>) {
            when (resp) {
                is Result.Success -> promise.resolve(resp.value.toReadableArray())
                is Result.Failure -> promise.reject(resp.error)
            }
        }
    }
}
