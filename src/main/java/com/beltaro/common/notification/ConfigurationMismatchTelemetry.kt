/*
 * Telemetry reporting whether a device's configuration state has a mismatch.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

// for a mismatch in a device's configuration state
data class ConfigurationMismatchTelemetry(
    override var siteId: String,
    override var deviceId: String = "",
    var deviceName: String = "",
    var isHasMismatch: Boolean) : Telemetry {
    /**
     * Recomputed on each read, so it follows changes to isHasMismatch.
     */
    override val level: Severity get() {
        return if (isHasMismatch) Severity.WARNING else Severity.VERBOSE
    }
}
