/*
 * Checks two notification rules through the JavaScript host: how notification states are counted
 * per level, and how telemetry calls write a state. Each test saves states or sends telemetry,
 * then reads the result back with NotificationService calls. The call helper returns the settled
 * JSON of the JavaScript promise. Counts come from its resolve object. State checks compare the
 * whole resolved JSON, including its created and modified dates. A counter on
 * NotificationStateHolder.telemetryState tracks how many values were posted.
 */
package com.beltaro.common.notification

import app.notification.Severity
import host.JsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Severity counts of notification states, and telemetry that writes a state only when its value changed. */
@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {

    private val js = JsHost {}

    private fun call(method: String, vararg args: Any?): JSONObject = js.callAndWait(method, args.toList(), 5000, after = 50)

    /**
     * Maps each key of the resolved object to its int value. A level with no counted state has no
     * key, so a device with nothing to count gives an empty map.
     */
    private fun counts(result: JSONObject): Map<String, Int> =
        result.getJSONObject("resolve").let { m -> m.keys().asSequence().associateWith { m.getInt(it) } }

    /**
     * The state's value is an empty JSON object. The state is marked pending unless the caller
     * passes false. An empty deviceId makes it a site-level state.
     */
    private fun save(siteId: String, deviceId: String, level: Severity, type: String, pending: Boolean = true) =
        CBDNotificationManager.instance.saveNotification(
            CBDNotificationState(siteId, deviceId, level.rawValue, type, "{}").apply { isPending = pending }, null)

    @Test
    fun countsLeaveOutVerboseAndFollowThePendingFlagAndTheSiteLevel() {
        save("n1", "", Severity.ERROR, "configurationMismatch")
        save("n1", "", Severity.VERBOSE, "devicesPendingDeployment")
        save("n1", "d1", Severity.WARNING, "pwdAgingWillExpireSoon")
        save("n1", "d1", Severity.ERROR, "pwdAgingExpired", pending = false)
        save("n1", "d2", Severity.INFO, "credentialRequired")
        save("n2", "d1", Severity.WARNING, "rogueAPDetected")

        // For n1 with both flags true, the pending ERROR, WARNING and INFO states count once each.
        // The VERBOSE state is left out, the ERROR with pending false is not counted, and the
        // rogue AP warning belongs to site n2.
        assertEquals(mapOf("errorCount" to 1, "warningCount" to 1, "infoCount" to 1), counts(call("NotificationService.getCountPerLevelForSite", "n1", true, true)))
        // Turning off either flag leaves only the site-level error in this data.
        assertEquals(mapOf("errorCount" to 1), counts(call("NotificationService.getCountPerLevelForSite", "n1", false, true)))
        assertEquals(mapOf("errorCount" to 1), counts(call("NotificationService.getCountPerLevelForSite", "n1", true, false)))
        // The count for d1 spans sites: its n1 and n2 warnings give 2, and its non-pending error
        // is not counted.
        assertEquals(mapOf("warningCount" to 2), counts(call("NotificationService.getCountPerLevelForDevice", "d1", true)))
        assertEquals(emptyMap<String, Int>(), counts(call("NotificationService.getCountPerLevelForDevice", "d3", true)))
    }

    @Test
    fun telemetryWritesAStateOnlyWhenItsValueChanged() {
        var posts = 0
        // The counter goes up on every value the live data dispatches.
        NotificationStateHolder.instance.telemetryState.observeForever { posts++ }
        js.pump(50)
        // A value may already be held when the observer is added, so the pump lets that dispatch
        // arrive before the counter is reset.
        posts = 0
        // Reads the state of site t1; an empty device id selects the site-level state.
        fun state(deviceId: String, type: String) = call("NotificationService.getNotificationState", "t1", deviceId, type).getJSONObject("resolve")

        call("DeviceDataService.sendConfigurationMismatchTelemetry", "t1", true)
        val first = state("", "configurationMismatch")
        // A mismatch is stored as a WARNING state and posts once.
        assertEquals(Severity.WARNING.rawValue, first.getInt("level"))
        assertEquals(1, posts)

        call("DeviceDataService.sendConfigurationMismatchTelemetry", "t1", true)
        // Sending the same flag again leaves the stored JSON, dates included, unchanged and posts
        // nothing.
        assertEquals(first.toString(), state("", "configurationMismatch").toString())
        assertEquals(1, posts)

        call("DeviceDataService.sendConfigurationMismatchTelemetry", "t1", false)
        val second = state("", "configurationMismatch")
        // A cleared mismatch is written as VERBOSE. Because the level changed, the created date is
        // new and a second value is posted.
        assertEquals(Severity.VERBOSE.rawValue, second.getInt("level"))
        assertEquals(false, JSONObject(second.getString("stateValue")).getBoolean("isHasMismatch"))
        assertNotEquals(first.getString("createdDate"), second.getString("createdDate"))
        assertEquals(2, posts)

        // The expiry warning compares the flag and the day count; the level stays, so its start date does.
        call("DeviceDataService.sendPwdWillExpireTelemetry", "t1", "d1", true, 5)
        val warned = state("d1", "pwdAgingWillExpireSoon")
        call("DeviceDataService.sendPwdWillExpireTelemetry", "t1", "d1", true, 4)
        val fewerDays = state("d1", "pwdAgingWillExpireSoon")
        assertEquals(4, JSONObject(fewerDays.getString("stateValue")).getInt("daysToExpire"))
        assertEquals(warned.getString("createdDate"), fewerDays.getString("createdDate"))
        assertNotEquals(warned.getString("modifiedDate"), fewerDays.getString("modifiedDate"))
        call("DeviceDataService.sendPwdWillExpireTelemetry", "t1", "d1", true, 4)
        assertEquals(fewerDays.toString(), state("d1", "pwdAgingWillExpireSoon").toString())
        // Four posts: the two mismatch writes, plus the 5-day and 4-day warnings. The repeated
        // 4-day call is not counted.
        assertEquals(4, posts)

        // A rogue AP report is not compared: the same count is written again.
        call("DeviceDataService.sendRogueAPTelemetry", "t1", "", "", 2)
        val rogue = state("", "rogueAPDetected")
        call("DeviceDataService.sendRogueAPTelemetry", "t1", "", "", 2)
        assertNotEquals(rogue.getString("modifiedDate"), state("", "rogueAPDetected").getString("modifiedDate"))
        // Both rogue AP reports post, bringing the total from 4 to 6.
        assertEquals(6, posts)
    }
}
