/*
 * Takes the result of a device lookup and, when a device is found, builds a MacFilterData from the
 * held MAC address and filter type and asks DeviceServices to add it to that device's MAC filter
 * list. On that path the promise goes to ResolveStringCallback, so this handler does not settle
 * it. A failed lookup rejects with its own error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.MacFilterData
import com.beltaro.features.device.model.MacFilterType
import com.facebook.react.bridge.Promise

/**
 * MacFilterCallback.kt
 *
 * Add Mac filter to mac filter list
 *
 */
internal class MacFilterCallback(
    private val promise: Promise,
    private val macAddress: String,
    private val filterType: MacFilterType
) : ((Result<Device?, Exception>) -> Unit) {

    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                // A successful lookup with no device rejects with DatabaseRecordNotFound, and the
                // return leaves invoke so no filter is added.
                val device = result.successValue ?: run {
                    promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    return
                }

                MacFilterData().also {
                    it.macAddress = macAddress
                    it.setFilterType(filterType)
                }.let {
                    DeviceServices.instance.addMacAddressToMacFilterList(device, it, ResolveStringCallback(promise))
                }
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
