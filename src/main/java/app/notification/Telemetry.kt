/*
 * These are the fields each mapper copies into a notification: site, device and severity level.
 */
package app.notification

interface Telemetry {
    val siteId: String
    val deviceId: String
    val level: Severity
}
