/*
 * Runs the site, device, notification and credential jobs through the JavaScript host by their
 * "Service.method" names and checks what they resolve or reject with. Rows are then read straight
 * from the Realm repository, so a test can see what a job left behind without calling another job.
 * Sites, configs, devices and credentials are built from plain JSON maps shaped like the ones
 * JavaScript sends.
 */
package com.beltaro.service.site

import app.database2.RealmRepository
import app.session.DeviceRepository
import com.beltaro.common.notification.CBDNotificationState
import com.beltaro.features.device.model.ApConfiguration
import com.beltaro.features.device.model.SwitchConfiguration
import com.beltaro.features.site.model.SiteConfiguration
import host.JsHost
import io.realm.RealmModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the site jobs: not-found errors, the delete cascade, the history cap, credential backup and restore. */
@RunWith(RobolectricTestRunner::class)
class SiteRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private val js = JsHost {}

    /**
     * Calls a job by name with the arguments in order and waits for it to settle, with a limit of
     * 5000; the result holds either "resolve" or "reject".
     */
    private fun call(method: String, vararg args: Any?): JSONObject = js.callAndWait(method, args.toList(), 5000)

    /**
     * The name of the error a call rejected with; getJSONObject throws when the call resolved
     * instead, because there is no "reject" object then.
     */
    private fun rejected(result: JSONObject) = result.getJSONObject("reject").getString("name")

    /**
     * A site map whose siteId and name are both the id, with empty text in the other fields and no
     * config history.
     */
    private fun site(id: String) = JSONObject().put("siteId", id).put("name", id).put("type", "").put("address", "")
        .put("countryName", "").put("countryCode", "").put("createdTimestamp", "1").put("siteSnap", "")
        .put("supportedCountryArrayJson", "").put("siteConfigHistory", JSONObject.NULL)

    /**
     * A site config map: createDate orders history entries and notes stays JSON null unless given,
     * while every other config key is present as JSON null.
     */
    private fun config(siteId: String, createDate: Int, notes: String? = null): JSONObject {
        val map = JSONObject().put("siteId", siteId).put("createDate", createDate).put("notes", notes ?: JSONObject.NULL)
        for (key in listOf("networkConfigs", "wirelessConfigs", "switchOnlyMgmtSsidName", "lastSwitchOnlyConfig",
                "ntpConfigs", "timezoneId", "selectedCountry", "selectedTimezone")) map.put(key, JSONObject.NULL)
        return map
    }

    /**
     * A device map for a MAC with a null id, siteId "x" and deployState "scan"; it is only used
     * with a MAC no device has.
     */
    private fun device(mac: String) = JSONObject().put("id", JSONObject.NULL).put("macAddress", mac).put("fmVersion", JSONObject.NULL)
        .put("serialNo", "").put("hostname", "").put("model", "").put("ipAddress", "").put("pid", "CBS350-8T")
        .put("vid", "").put("mdfid", "").put("swtid", "").put("isMasterAp", false).put("siteId", "x").put("deployState", "scan")

    /**
     * All rows of a Realm type whose siteId equals the given one, read synchronously from the
     * shared repository.
     */
    private fun <T : RealmModel> rows(type: Class<T>, siteId: String) =
        RealmRepository.getInstance().getObjectsSync(type, hashMapOf("siteId" to siteId))

    @Test
    fun unknownIdsAndMacsAreRejectedWithTheCodesNotFoundError() {
        // No device is ever created with this MAC, so every device call below looks up nothing.
        val mac = "AA:BB:CC:99:99:99"
        // Every lookup by an unknown id or MAC, including an update whose siteId is empty, must
        // reject with the same name.
        val recordNotFound = listOf(
            call("SiteDataService.getSite", "nowhere"),
            call("SiteDataService.updateSite", JSONObject().put("siteId", "nowhere").put("name", "x")),
            call("SiteDataService.updateSite", JSONObject().put("siteId", "").put("name", "x")),
            call("SiteDataService.addSiteConfigHistoryToSite", config("nowhere", 1)),
            call("SiteDataService.deleteSite", "nowhere"),
            call("CBDSiteDataService.getCBDSite", "nowhere"),
            call("CBDSiteDataService.deleteCBDSite", "nowhere"),
            call("DeviceDataService.getDevice", mac),
            call("DeviceDataService.updateDevice", device(mac)),
            call("DeviceDataService.setDeviceHostNameToLocal", mac, "x"),
            call("DeviceDataService.deleteDevice", mac),
            call("DeviceDataService.backupConfigs", mac),
            call("DeviceDataService.saveDeviceCredential", "nowhere", mac, "u", "p"),
            call("DeviceDataService.getBackupConfig", "nowhere"),
            call("DeviceDataService.removeBackupConfig", "nowhere"),
            call("NotificationService.removeById", "nowhere")
        )
        // The whole result is the failure message, so a call that resolved, or rejected under
        // another name, shows what it returned.
        recordNotFound.forEach { assertEquals(it.toString(), "DatabaseRecordNotFound", rejected(it)) }
        // These lookups reject with names of their own instead of the record-not-found one.
        assertEquals("Unknown", rejected(call("DeviceDataService.getMasterAP", "nowhere")))
        assertEquals("CredentialNotExist", rejected(call("DeviceDataService.getDeviceCredential", mac, "nowhere", "switch")))
        assertEquals("NotSupport", rejected(call("SiteDataService.getSiteCredential", "nowhere")))
        assertEquals("DatabaseNotFound", rejected(call("CBDCredentialService.getToken", "nowhere")))
        assertEquals("DatabaseNotFound", rejected(call("CBDCredentialService.getAccessKey", "nowhere")))
    }

    @Test
    fun deletingASiteTakesItsConfigsStatesAndStoredConfigurationsOnly() {
        val devices = DeviceRepository()
        // Both sites get the same rows, so the checks after the delete can tell the deleted site's
        // rows from the kept site's.
        for (id in listOf("north", "south")) {
            call("SiteDataService.createSite", site(id))
            call("SiteDataService.updateSiteConfigToSite", config(id, 1).put("wirelessConfigs", JSONArray()))
            call("SiteDataService.addSiteConfigHistoryToSite", config(id, 2))
            // This telemetry call leaves a notification state row for the site, which the delete
            // must remove with the rest.
            call("DeviceDataService.sendRogueAPTelemetry", id, "", "", 1)
            devices.createOrUpdateApConfig(ApConfiguration.Builder().siteId(id).build()) {}
            // Two switch configurations per site, told apart by MAC, so the later count shows that
            // none of the kept site's were taken.
            for (n in 1..2) devices.createOrUpdateSwitchConfig(SwitchConfiguration.Builder().siteId(id).macAddress("$id-$n").build()) {}
        }
        // The current config plus the one history entry make two SiteConfiguration rows for each
        // site.
        assertEquals(2, rows(SiteConfiguration::class.java, "north").size)

        assertEquals(true, call("SiteDataService.deleteSite", "north").get("resolve"))

        // For each of the four types, the deleted site has no rows left and the other site keeps
        // its own.
        for (type in listOf(SiteConfiguration::class.java, CBDNotificationState::class.java, ApConfiguration::class.java, SwitchConfiguration::class.java)) {
            assertTrue(type.simpleName, rows(type, "north").isEmpty())
            assertTrue(type.simpleName, rows(type, "south").isNotEmpty())
        }
        assertEquals(2, rows(SwitchConfiguration::class.java, "south").size)
        // The kept site still reads back with its own config attached.
        assertEquals("south", call("SiteDataService.getSite", "south").getJSONObject("resolve").getJSONObject("siteConfig").getString("siteId"))
        // A site read by JavaScript and created again from that map keeps its configuration.
        val copy = call("SiteDataService.getSite", "south").getJSONObject("resolve").put("siteId", "west")
        // Only the outer siteId changes; the siteConfig inside the map read back still names
        // "south".
        call("SiteDataService.createSite", copy)
        // The new site keeps the config it was created from, which still carries siteId "south".
        assertEquals("south", call("SiteDataService.getSite", "west").getJSONObject("resolve").getJSONObject("siteConfig").getString("siteId"))
    }

    @Test
    fun historyKeepsThirtyEntriesWithoutNotesDroppingTheOldest() {
        call("SiteDataService.createSite", site("hist"))
        // The only entry with notes, and the oldest of all by createDate.
        call("SiteDataService.addSiteConfigHistoryToSite", config("hist", 5, "kept"))
        // 31 entries without notes in random order, so the cap has to choose by createDate and not
        // by the order they arrive in.
        for (date in (10..40).shuffled()) {
            assertEquals(true, call("SiteDataService.addSiteConfigHistoryToSite", config("hist", date)).get("resolve"))
        }

        val history = call("SiteDataService.getSite", "hist").getJSONObject("resolve").getJSONArray("siteConfigHistory")
        val dates = (0 until history.length()).map { history.getJSONObject(it).getInt("createDate") }.sorted()
        // Of the 31 entries without notes, 30 remain: the oldest, 10, was dropped and 11 to 40
        // were kept, while the entry with notes at 5 stays even though it is older than all of
        // them.
        assertEquals(listOf(5) + (11..40), dates)
        // The kept entry still carries its notes.
        assertEquals("kept", (0 until history.length()).map { history.getJSONObject(it) }.single { it.getInt("createDate") == 5 }.getString("notes"))
    }

    @Test
    fun backupKeepsTheOldCredentialAndRestoreBringsItBack() {
        // A site credential read as "user/password", or null when the call resolves no object.
        fun credential(id: String) = call("SiteDataService.getSiteCredential", id).optJSONObject("resolve")?.let { it.getString("userName") + "/" + it.getString("password") }

        call("SiteDataService.createSiteCredential", "vault", "alice", "pw-a")
        // A backup stores the new parts under the id and moves the ones stored before to "old_"
        // plus the id.
        assertEquals(true, call("SiteDataService.backupSiteCredential", "vault", "bob", "pw-b").get("resolve"))
        assertEquals("bob/pw-b", credential("vault"))
        assertEquals("alice/pw-a", credential("old_vault"))

        // Restore copies the "old_" credential back under the id and leaves the backup where it
        // is.
        assertEquals(true, call("SiteDataService.restoreSiteCredential", "vault").get("resolve"))
        assertEquals("alice/pw-a", credential("vault"))
        assertEquals("alice/pw-a", credential("old_vault"))

        // Removing the credential clears only the id and keeps its backup.
        call("SiteDataService.removeSiteCredential", "vault")
        assertEquals(null, credential("vault"))
        assertEquals("alice/pw-a", credential("old_vault"))

        // Nothing stored yet: the backup keeps empty parts, and restoring it stores them.
        assertEquals(true, call("SiteDataService.backupSiteCredential", "fresh", "carol", "pw-c").get("resolve"))
        assertEquals("/", credential("old_fresh"))
        call("SiteDataService.restoreSiteCredential", "fresh")
        assertEquals("/", credential("fresh"))
    }
}
