/*
 * Scans the fetched list with firstOrNull and resolves true only if an entry was found. An empty
 * list resolves false, and a failed fetch rejects with its error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.MacFilterData
import com.beltaro.features.device.model.MacFilterType
import com.facebook.react.bridge.Promise

/**
 * Resolves whether the MAC filter list holds an entry for the given address and filter type.
 */
class MacFilterMatchCallback(
    private val promise: Promise,
    private val macAddress: String,
    private val filterType: MacFilterType,
) :
    Function1<Result<List<MacFilterData>, Exception>, Unit> {
    override fun invoke(resp: Result<List<MacFilterData>, Exception>) {
        when (resp) {
            is Result.Success -> {
                promise.resolveValid(resp.successValue.firstOrNull {
                    // The address comparison ignores case, so a stored aa:bb:cc:dd:ee:ff matches
                    // AA:BB:CC:DD:EE:FF. The filter type must also be equal for an entry to count.
                    it.macAddress.compareTo(macAddress, true) == 0 && it.getFilterType() == filterType
                } != null)
            }
            is Result.Failure -> promise.reject(resp.failureError)
        }
    }
}
