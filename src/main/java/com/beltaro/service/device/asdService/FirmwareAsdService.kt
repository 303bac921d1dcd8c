/*
 * Exposes a release-doc lookup to JavaScript as a React Native module. A MAC address is resolved
 * to a stored device through the repository. Then FirmwareAsdManager fetches the release doc, and
 * the promise is settled exactly once on each path.
 */
package com.beltaro.service.device.asdService

import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.asdService.error.AsdError
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import app.session.DeviceRepository
import app.result.Result

class FirmwareAsdService(
    val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * The repository is created on first use, not when the module is constructed.
     */
    val localService: DeviceRepository by lazy {
        DeviceRepository()
    }

    /**
     * JavaScript looks the module up by this name.
     */
    override fun getName(): String = "FirmwareAsdService"

    @ReactMethod
    fun getFirmwareReleaseDoc(macAddress: String, promise: Promise) {
        localService.withDevice(macAddress) { result ->
            when (result) {
                is Result.Success<Device?, *> -> {
                    val device = result.value
                    if (device == null) {
                        // A lookup that succeeds but finds no device for the MAC is rejected as
                        // not found.
                        promise.reject(DatabaseError.DatabaseNotFound.exception)
                    } else {
                        FirmwareAsdManager.fetchReleaseDoc(device) { doc ->
                            if (doc == null) {
                                // A null doc covers both a device with no derivable ConflictType
                                // and an empty lookup result.
                                promise.reject(AsdError.EmptyResponse.exception)
                            } else {
                                promise.resolveValid(doc)
                            }
                        }
                    }
                }
                is Result.Failure<*, *> -> {
                    // Repository failures are passed to JavaScript unchanged.
                    promise.reject(result.error)
                }
            }
        }
    }
}
