/*
 * Firmware-upgrade telemetry whose severity compares its current and latest version strings as
 * FirmwareVersion values.
 */
package com.beltaro.common.notification

import app.notification.Severity
import app.notification.Telemetry
import com.beltaro.features.device.model.FirmwareVersion

/**
 * Reports whether the device firmware can be upgraded to the latest version.
 */
data class FirmwareUpgradeTelemetry(
    override var siteId: String,
    override var deviceId: String,
    var deviceName: String,
    var currentVersion: String,
    var latestVersion: String,
    var downloadURL: String
) : Telemetry {
    override val level: Severity
        get() {
            // Both strings are rebuilt on every read, so edits take effect at once; the level is
            // INFO only when needUpdate holds for currentVersion against latestVersion, and
            // downloadURL plays no part.
            return if (FirmwareVersion.Builder().version(currentVersion).build()
                    .needUpdate(FirmwareVersion.Builder().version(latestVersion).build())
            ) Severity.INFO else
                Severity.VERBOSE
        }
}
