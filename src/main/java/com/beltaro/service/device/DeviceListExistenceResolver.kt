/*
 * Settles a request promise from a device-list fetch, resolving with true on any success, even
 * when the list is empty, and rejecting with the carried exception on failure.
 */
package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise
import app.result.Result

internal class DeviceListExistenceResolver(
    private val promise: Promise
) : (Result<List<Device>, Exception>) -> Unit {

    override fun invoke(getpredevices: Result<List<Device>, Exception>) {
        when (getpredevices) {
            is Result.Success -> promise.resolve(true)
            is Result.Failure -> promise.reject(getpredevices.error)
        }
    }
}
