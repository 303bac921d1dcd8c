/*
 * Telemetry record of whether one device's web service is enabled.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

data class WebServiceTelemetry(
    override var siteId:String,
    override var deviceId: String,
    var deviceName: String,
    var isEnabled: Boolean
): Telemetry {
    /**
     * Unlike the other records, a true flag here is the quiet case: enabled gives VERBOSE,
     * disabled gives ERROR.
     */
    override val level: Severity
        get() = if (isEnabled) Severity.VERBOSE else Severity.ERROR
}
