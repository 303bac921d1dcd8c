/*
 * Maps a RogueAPDetectTelemetry to a CBDNotificationState of type rogueAPDetected, and returns
 * null for any other Telemetry. matches() and toNotification() check the same type, so a caller
 * can select this mapper first and then convert. The ids are copied, and severity is the level's
 * rawValue; for example, ERROR gives 3.
 */
package app.notification

import com.beltaro.common.notification.CBDNotificationState
import com.beltaro.common.notification.RogueAPDetectTelemetry
import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.ReadableMap

class RogueAPDetectedMapper: TelemetryMapper {
    override fun matches(telemetry: Telemetry): Boolean {
        return telemetry is RogueAPDetectTelemetry
    }

    override fun toNotification(telemetry: Telemetry): CBDNotificationState? {
        return if(telemetry is RogueAPDetectTelemetry) {
            val siteId = telemetry.siteId
            val deviceId = telemetry.deviceId
            val severity = telemetry.level.rawValue
            val type = NotificationType.RogueAPDetected.rawValue
            var eventData = ""
            // A ReadableMap is serialized via toHashMap(), so eventData holds its entries; other
            // telemetry is serialized by Gson from its fields.
            if (telemetry is ReadableMap) {
                eventData = GsonUtils.getDefaultGson().toJson(telemetry.toHashMap())
            } else {
                eventData = GsonUtils.getDefaultGson().toJson(telemetry)
            }

            CBDNotificationState(
                siteId = siteId,
                deviceId = deviceId,
                severity = severity,
                notificationType = type,
                eventData = eventData
            )
        } else {
            null
        }
    }
}
