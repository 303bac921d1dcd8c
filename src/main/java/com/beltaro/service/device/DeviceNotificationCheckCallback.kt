/*
 * Decides whether a stored device's firmware is behind the latest version that
 * CBDNotificationManager reports for the device's site and MAC address, and resolves the promise
 * with that Boolean. Only a missing device or a missing siteId rejects. A failed lookup, a failed
 * version query or an absent version resolves false, so JS sees no update needed rather than an
 * error.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.notification.CBDNotificationManager
import com.beltaro.features.device.model.Device
import com.facebook.react.bridge.Promise
import com.dravifen.CiscoLogger as AppLogger

class DeviceNotificationCheckCallback(
    private val promise: Promise,
    private val service: DeviceDataService,
) :
    Function1<Result<Device?, Exception>, Unit> {
    override fun invoke(result: Result<Device?, Exception>) {
        when (result) {
            is Result.Success -> {
                // siteId is checked here because it is passed below with a non-null assertion.
                if (result.successValue == null || result.successValue!!.siteId == null) {
                    promise.reject(DatabaseError.DatabaseNotFound.exception)
                } else {
                    CBDNotificationManager.instance.getLatestFirmwareVersion(
                        result.successValue!!.siteId!!,
                        result.successValue!!.macAddress
                    ) {
                        when (it) {
                            is Result.Success -> {
                                // With no latest version known, or no firmware version recorded on
                                // the device, there is nothing to compare, so the answer is false.
                                if (it.successValue == null || result.successValue!!.firmwareVersion == null) {
                                    promise.resolve(false)
                                } else {
                                    // needUpdate is called on the device's current version, with
                                    // the latest version as its argument, and the outcome is
                                    // logged before it resolves the promise.
                                    val isNeedUpdate =
                                        result.successValue!!.firmwareVersion!!.needUpdate(it.successValue!!)
                                    AppLogger.logDebug(
                                        DeviceDataService::class.java.simpleName,
                                        "isDeviceFirmwareNeedUpdateByNotification isNeedUpdate ${isNeedUpdate}"
                                    )
                                    promise.resolve(isNeedUpdate)
                                }
                            }
                            is Result.Failure -> {
                                promise.resolve(false)
                            }
                        }
                    }
                }
            }
            is Result.Failure -> promise.resolve(false)
        }
    }
}
