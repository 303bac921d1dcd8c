package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise
import app.result.Result

/**
 * Resolves a [Device] success result by converting the captured device
 * (rather than the returned one) to a JS-compatible map.
 *
 * @param promise Request promise.
 * @param device The original [Device] to map.
 * @constructor Creates a [DeviceJsResolver].
 */
internal class DeviceJsResolver(
    private val promise: Promise,
    private val device: Device
) : (Result<Device, Exception>) -> Unit {

    /**
     * The device inside the result is ignored. The one passed to the constructor is mapped and
     * returned, and only a failure changes the outcome.
     */
    override fun invoke(modelResult: Result<Device, Exception>) {
        when (modelResult) {
            is Result.Success -> promise.resolve(device.toJsObjectMap())
            is Result.Failure -> promise.reject(modelResult.error)
        }
    }
}
