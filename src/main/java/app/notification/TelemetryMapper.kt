/*
 * Pairs a type test with a conversion; the shown implementations return null when given telemetry
 * they do not handle.
 */
package app.notification

import com.beltaro.common.notification.CBDNotificationState

interface TelemetryMapper {
    fun matches(telemetry: Telemetry): Boolean
    fun toNotification(telemetry: Telemetry): CBDNotificationState?
}
