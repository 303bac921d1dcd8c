/*
 * Telemetry record for a device's PwdAging will-expire-soon check.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

data class PwdAgingWillExpireSoonTelemetry(
    override var siteId: String,
    override var deviceId: String = "",
    var deviceName: String = "",
    var isWillExpired: Boolean,
    var daysToExpire: Int
) : Telemetry {
    /**
     * Recomputed on every read from isWillExpired alone: true gives WARNING, otherwise VERBOSE,
     * whatever daysToExpire holds.
     */
    override val level: Severity
        get() = if (!isWillExpired) Severity.VERBOSE else Severity.WARNING
}
