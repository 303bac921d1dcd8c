/*
 * Maps a WebServiceTelemetry to a CBDNotificationState of type webServiceDisabled, and returns
 * null for any other Telemetry. matches() and toNotification() test the same type, so a caller can
 * choose this mapper first and then convert. The ids are copied, and severity is the level's
 * rawValue; for example, INFO gives 1.
 */
package app.notification

import com.beltaro.common.notification.CBDNotificationState
import com.beltaro.common.notification.WebServiceTelemetry
import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.ReadableMap

class WebServiceDisabledMapper: TelemetryMapper {
    override fun matches(telemetry: Telemetry): Boolean {
        return telemetry is WebServiceTelemetry
    }

    override fun toNotification(telemetry: Telemetry): CBDNotificationState? {
        return if(telemetry is WebServiceTelemetry) {
            val siteId = telemetry.siteId
            val deviceId = telemetry.deviceId
            val severity = telemetry.level.rawValue
            val type = NotificationType.WebServiceDisabled.rawValue
            var eventData = ""
            // A ReadableMap is serialized from toHashMap(), so eventData holds its entries; other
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
