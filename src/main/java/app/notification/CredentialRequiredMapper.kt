/*
 * Maps a CredentialTelemetry to a CBDNotificationState of type credentialRequired, and returns
 * null for any other Telemetry. matches() and toNotification() check the same type, so selecting
 * by matches() and then converting always yields a value. The ids are copied, and severity is the
 * level's rawValue; for example, ERROR gives 3.
 */
package app.notification

import com.beltaro.common.notification.CBDNotificationState
import com.beltaro.common.notification.CredentialTelemetry
import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.ReadableMap

class CredentialRequiredMapper: TelemetryMapper {

    override fun matches(telemetry: Telemetry): Boolean {
        return telemetry is CredentialTelemetry
    }

    override fun toNotification(telemetry: Telemetry): CBDNotificationState? {
        return if(telemetry is CredentialTelemetry) {
            val siteId = telemetry.siteId
            val deviceId = telemetry.deviceId
            val severity = telemetry.level.rawValue
            val type = NotificationType.CredentialRequired.rawValue
            var eventData = ""
            // A ReadableMap is serialized through toHashMap(), so eventData holds its entries;
            // other telemetry is serialized by Gson from its fields.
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
