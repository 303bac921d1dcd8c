/*
 * Telemetry for one device's credential state; its level is recomputed on every read from the
 * mutable isCredentialRequired flag.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

data class CredentialTelemetry(
    override var siteId: String, override var deviceId: String, var deviceName: String, var isCredentialRequired: Boolean
) : Telemetry {
        override val level: Severity
        get() {
            return if (isCredentialRequired) Severity.ERROR else Severity.VERBOSE
        }
}
