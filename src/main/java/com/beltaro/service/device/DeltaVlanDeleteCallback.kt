/*
 * Continues a delta VLAN update once its delete step reports back. A successful delete either ends
 * the update or hands the VLANs still to be set to DeviceServices.setVlans. A failed delete is
 * logged and passed on to the caller.
 */
package com.beltaro.service.device

import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.beltaro.features.device.model.Device
import com.dravifen.CiscoLogger as Logger
import app.result.Result

private class DeltaVlanDeleteCallback(
    private val deviceServices: DeviceServices,
    private val vlans: List<VLAN>,
    private val callback: ((Result<String, Exception>) -> Unit)?,
    private val device: Device
) : (Result<String, Exception>) -> Unit {

    override fun invoke(deleteResult: Result<String, Exception>) {
        when (deleteResult) {
            is Result.Success -> {
                Logger.logInfo(
                    DeviceServices::class.java.simpleName,
                    "updateDeltaVlans deleteVLANList success ${deleteResult.value}"
                )
                // An empty list means there is nothing to add, so the caller gets the fixed
                // "updateFinished" success and setVlans is never called.
                if (vlans.isEmpty()) {
                    callback?.invoke(Result.success("updateFinished"))
                    return
                }

                // The caller's callback is passed on to setVlans here instead of being invoked.
                deviceServices.setVlans(device, vlans, callback)
            }

            is Result.Failure -> {
                Logger.logError(
                    DeviceServices::class.java.simpleName,
                    "updateDeltaVlans deleteVLANList failed with error ${deleteResult.error}"
                )
                // The callback is optional, so a null callback leaves the failure only in the log.
                callback?.invoke(Result.failure(deleteResult.error))
            }
        }
    }
}
