/*
 * Pending-deployment telemetry whose severity follows isPendingDeployment; deviceId and deviceName
 * default to empty, so callers can build it from only a siteId and the flag.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

/**
 * Reports whether a device is pending deployment.
 */
data class DevicesPendingDeploymentTelemetry(
    override var siteId: String,
    override var deviceId: String = "",
    var deviceName: String = "",
    var isPendingDeployment: Boolean
) : Telemetry {
    override val level: Severity
        get() {
            return if (isPendingDeployment) Severity.INFO else Severity.VERBOSE
        }
}
