package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

/**
 * Reports whether the device is online; an offline device is reported as an error.
 */
class DeviceOfflineTelemetry(
    override var siteId: String, override var deviceId: String, var deviceName: String, var isOnline: Boolean
) : Telemetry {

    /**
     * Computed on each read, so changing isOnline later changes the level without rebuilding the
     * object.
     */
    override val level: Severity
        get() {
            return if (isOnline) Severity.VERBOSE else Severity.ERROR
        }
}
