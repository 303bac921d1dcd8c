/*
 * Telemetry record for the PwdAging expired check on one device.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

data class PwdAgingExpiredTelemetry(
    override var siteId: String,
    override var deviceId: String = "",
    var deviceName: String = "",
    var isExpired: Boolean
) : Telemetry {
    /**
     * Recomputed on every read: isExpired true gives ERROR, otherwise VERBOSE.
     */
    override val level: Severity
        get() = if (!isExpired) Severity.VERBOSE else Severity.ERROR
}
