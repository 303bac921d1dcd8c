package com.beltaro.service.device

import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.PowerUsage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import app.result.Result

/**
 * Takes a looked-up [Device], then fetches power usage data
 * using the given flag. Resolves with the power usage map.
 *
 * @param promise Request promise.
 * @param isCachedData Flag passed on to the power usage fetch.
 * @constructor Creates a [PowerUsageFetcher].
 */
internal class PowerUsageFetcher(
    private val promise: Promise,
    private val isCachedData: Boolean
) : (Result<Device?, Exception>) -> Unit {

    override fun invoke(deviceResult: Result<Device?, Exception>) {
        when (deviceResult) {
            is Result.Success -> {
                // A success holding a null device counts as a missing record and rejects, so the
                // power usage fetch never runs without a device.
                val device = deviceResult.value ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }
                val deviceServices = DeviceServices.instance
                // The fetch result settles the promise through PowerUsageMapResolver; this branch
                // does not resolve it itself.
                deviceServices.getPowerUsage(device, isCachedData, PowerUsageMapResolver(promise))
            }
            is Result.Failure -> promise.reject(deviceResult.error)
        }
    }

    /**
     * Resolves a [PowerUsage] result into a WritableMap with a `data` key.
     *
     * @param promise Request promise.
     * @constructor Creates a PowerUsageMapResolver.
     */
    class PowerUsageMapResolver(
        private val promise: Promise
    ) : (Result<PowerUsage, Exception>) -> Unit {

        override fun invoke(resp: Result<PowerUsage, Exception>) {
            when (resp) {
                is Result.Success -> {
                    // Unlike the device check above, a null value here is not turned into a
                    // rejection; the cast throws instead.
                    val powerUsage = resp.value as PowerUsage
                    // The JS side gets the power usage nested under a single "data" key, not as
                    // the bare map.
                    val map: WritableMap = Arguments.createMap().apply {
                        putMap("data", powerUsage.toJsObjectMap())
                    }
                    promise.resolveValid(map)
                }
                is Result.Failure -> promise.reject(resp.error)
            }
        }
    }
}
