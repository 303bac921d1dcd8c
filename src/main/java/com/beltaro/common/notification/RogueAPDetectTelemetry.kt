/*
 * Telemetry record of how many rogue AP detections one device reported.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry

data class RogueAPDetectTelemetry(
    override var siteId:String,
    override var deviceId: String,
    var deviceName: String,
    var detectCount: Int
): Telemetry {
    /**
     * Zero detections gives VERBOSE; any other count, even a negative one, gives WARNING.
     */
    override val level: Severity
        get() = if (detectCount == 0) Severity.VERBOSE else Severity.WARNING
}
