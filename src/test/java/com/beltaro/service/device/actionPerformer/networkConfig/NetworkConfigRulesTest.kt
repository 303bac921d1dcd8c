/*
 * Runs two access point configuration steps against a DeviceStandIn built from an example profile:
 * RADIUS checking in SiteUtil and the incremental SSID sync in DeviceServices. Each test stores
 * the device through masterAp, which saves the Device record and the site's master AP login and
 * then drops the device's node cache entry. Callback-style calls are turned into return values by
 * await, which pumps the JsHost until a result arrives. Every DeviceStandIn created is kept so
 * tearDown can close it after each test.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import app.credential.CredentialManager
import app.credential.CredentialOption
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.features.device.model.Device
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.site.SiteUtil
import devices.DeviceStandIn
import errors.AppException
import host.JsHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.SiteRepository
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * The rules the access point's SSID steps rest on, against a master access point stand-in: RADIUS
 * servers the access point has not started are dropped from the site config, and the SSID sync
 * sends only what changed and keeps the management SSID.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkConfigRulesTest {

    /**
     * await pumps this host for up to 10 000 ms and call waits on it for up to 5000 ms, so
     * callback steps progress only while one of them is running.
     */
    private val js = JsHost {}
    /**
     * masterAp adds each DeviceStandIn it makes; the SSID test makes two, and tearDown closes all
     * of them.
     */
    private val standIns = mutableListOf<DeviceStandIn>()
    /**
     * The SSID test reads this same file to add a WLAN item to its resources before the device is
     * built.
     */
    private val profile = File("examples/devices/ap-master.json")

    @After
    fun tearDown() = standIns.forEach { it.close() }

    /** The stand-in kept as the stored master access point of [site], with its login, registered as a node. */
    private fun masterAp(site: String, overrides: JSONObject = JSONObject()): Pair<DeviceStandIn, Device> {
        // The overrides go to the DeviceStandIn with the profile; the tests use them to give a
        // second device its own mac, to replace the resources, and to list a resource path under
        // "failures" so that requests to it fail.
        val standIn = DeviceStandIn(profile, overrides).also { standIns.add(it) }
        val vars = standIn.vars
        val ap = Device().apply {
            // The mac, model, serial and address come from the DeviceStandIn's vars, so the stored
            // record matches the device; siteId and isMasterAp = true make it the master access
            // point of that site.
            macAddress = vars.getString("mac"); pid = vars.getString("model"); vid = "V01"; serialNo = vars.getString("serial")
            ipAddress = vars.getString("address"); hostname = "lobby-ap"; siteId = site; isMasterAp = true; deployState = "deployed"
        }
        // await treats a null callback value as not yet arrived, so the credential and cache steps
        // below run only once addDevice has reported back.
        await<Any> { done -> DeviceRepository().addDevice(ap) { done(it) } }
        // The login is stored under the site id, the same key the Device record carries, so a site
        // without a masterAp call has neither a device nor a login.
        CredentialManager.getInstance().getMasterApDeviceCredential(site).apply {
            setCredential(vars.getString("username"), CredentialOption.UserName)
            setCredential(vars.getString("password"), CredentialOption.Password)
        }
        DeviceServices.instance.deleteNodeCache(ap)
        return standIn to ap
    }

    /**
     * Pumps the host for up to 10 000 ms until the callback has set a non-null value, then returns
     * it; if none arrives in time it returns null, and the casts in the tests then fail.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<T>()
        start { result.set(it) }
        js.pump(10_000) { result.get() != null }
        return result.get()
    }

    /**
     * The variadic arguments are passed on as a list, and the value JavaScript returns is
     * discarded.
     */
    private fun call(method: String, vararg args: Any?) {
        js.callAndWait(method, args.toList(), 5000)
    }

    /**
     * All three entries in the RADIUS test have startServerRad 1, so which ones are kept is
     * decided by what the access point reports, not by these fields.
     */
    private fun radius(ip: String) = JSONObject().put("serverIndex", 1).put("radiusServerIp", ip).put("radiusPortNum", 1812).put("startServerRad", 1)

    /**
     * An ordinary site SSID: both bands, enabled, visible, not guest, not management, and password
     * "key-" plus the name unless one is given; callers change single fields with put afterwards.
     */
    private fun ssid(name: String, vlan: String = "1", password: String = "key-$name", auth: String = "WPA2_PERSONAL") = JSONObject()
        .put("ssidName", name).put("enable2dot4GHz", true).put("enable5GHz", true).put("authentication", auth).put("password", password)
        .put("isGuest", false).put("isEnabled", true).put("isHidden", false).put("isManagement", false).put("vlanId", vlan)

    private fun wireless(json: JSONObject) = Wireless.Builder().fromJsonObject(json).build()

    private fun ips(list: List<com.beltaro.dal.deviceDriver.driver.model.Radius>) = list.map { it.radiusServerIp }

    @Test
    fun radiusValidationKeepsOnlyTheServersTheMasterApHasStarted() {
        // The access point has started 192.168.10.5 only (192.168.10.6 is listed but not started).
        val staff = ssid("Staff", auth = "WPA2_ENTERPRISE")
            .put("authRadiusList", JSONArray().put(radius("192.168.10.5")).put(radius("192.168.10.6")).put(radius("192.168.10.99")))
            .put("costRadiusList", JSONArray().put(radius("192.168.10.99")))
        // Shared by all three sites and always copied through toString before use, so the siteId
        // put for one site never changes this object.
        val configJson = JSONObject().put("siteId", "radius-site").put("networkConfigs", JSONArray()).put("wirelessConfigs", JSONArray().put(staff))
            .put("switchOnlyMgmtSsidName", JSONObject.NULL).put("lastSwitchOnlyConfig", JSONObject.NULL).put("ntpConfigs", JSONArray())
            .put("timezoneId", "t17").put("selectedCountry", "CH").put("selectedTimezone", "Europe/Zurich").put("notes", JSONObject.NULL)
        // A new SiteConfiguration is built on every call, so each failure case starts with all
        // three auth servers in place.
        fun config(site: String) = SiteConfiguration.buildSiteConfigFromJsObject(JSONObject(configJson.toString()).put("siteId", site).toWritableMap())
        // Every job starts with "{}" as its siteConfig value, which the failure cases expect to
        // find unchanged.
        fun job() = Job.Builder().name("ssids").siteId("radius-site").build().addToContext(ContextKey.siteConfig, "{}")
        // Each site is created and given the same config in the JavaScript store, so every stored
        // site starts with three auth servers to compare against.
        for (site in listOf("radius-site", "no-ap-site", "failing-site")) {
            call("SiteDataService.createSite", JSONObject().put("siteId", site).put("name", site).put("type", "").put("address", "")
                .put("countryName", "").put("countryCode", "CH").put("createdTimestamp", "1").put("siteSnap", "")
                .put("supportedCountryArrayJson", "").put("siteConfigHistory", JSONObject.NULL))
            call("SiteDataService.updateSiteConfigToSite", JSONObject(configJson.toString()).put("siteId", site))
        }
        // Only radius-site gets a master access point here; no-ap-site never gets one.
        masterAp("radius-site")

        val valid = config("radius-site")
        val job = job()
        val result = await { done -> SiteUtil.updateSiteConfigAndJobContextWithValidRadius(job, "radius-site", valid) { done(it) } }
        assertTrue(result is Result.Success)
        assertEquals(listOf("192.168.10.5"), ips(valid.wirelessConfigs[0]!!.authRadiusList))
        assertEquals(emptyList<String>(), ips(valid.wirelessConfigs[0]!!.costRadiusList))
        // The job goes on with the checked config, and the stored site keeps it too.
        val inJob = JSONObject(job.context.getRaw(ContextKey.siteConfig)!!).getJSONArray("wirelessConfigs").getJSONObject(0)
        // The job's value is parsed back from JSON, so these assertions check what the job carries
        // rather than the SiteConfiguration object.
        assertEquals(1, inJob.getJSONArray("authRadiusList").length())
        assertEquals("192.168.10.5", inJob.getJSONArray("authRadiusList").getJSONObject(0).getString("radiusServerIp"))
        // A new SiteRepository reads the site back from the store, showing that the checked list
        // was saved as well.
        assertEquals(listOf("192.168.10.5"), ips(SiteRepository().getSite("radius-site")!!.siteConfig!!.wirelessConfigs[0]!!.authRadiusList))

        // A site without a stored master access point, and one whose access point does not answer:
        // the step fails and neither the job nor the stored site changes.
        masterAp("failing-site", JSONObject().put("mac", "A4:88:73:15:00:31").put("failures", JSONObject().put("/config/radius", 1)))
        // no-ap-site has no stored device, so the expected error is DeviceNotFound; failing-site's
        // device fails its request on /config/radius, expected to surface as
        // NetworkInternalServer. It has its own mac so it does not share the radius-site record.
        for ((site, error) in listOf("no-ap-site" to "DeviceNotFound", "failing-site" to "NetworkInternalServer")) {
            val unchecked = config(site)
            val untouched = job()
            val failure = await { done -> SiteUtil.updateSiteConfigAndJobContextWithValidRadius(untouched, site, unchecked) { done(it) } }
            assertEquals(error, ((failure as Result.Failure).failureError as AppException).name)
            // All three stay as they were: the config object keeps three servers, the job keeps
            // "{}", and the stored site keeps three servers.
            assertEquals(3, unchecked.wirelessConfigs[0]!!.authRadiusList.size)
            assertEquals("{}", untouched.context.getRaw(ContextKey.siteConfig))
            assertEquals(3, SiteRepository().getSite(site)!!.siteConfig!!.wirelessConfigs[0]!!.authRadiusList.size)
        }
    }

    @Test
    fun ssidSyncSendsTheNewAndChangedDeletesTheRestAndKeepsTheManagementSsid() {
        // The access point has Office, Guests, Lobby-Setup (the management SSID the phone is on) and Lab.
        val resources = JSONObject(profile.readText()).getJSONObject("resources")
        // Gives the access point a fourth SSID, Lab, that the site list below does not contain.
        resources.getJSONObject("/config/wlan").getJSONArray("items").put(ssid("Lab").put("name", "Lab"))
        // The edited resources object is passed as an override, so this device reports the four
        // SSIDs.
        val (standIn, ap) = masterAp("ssid-site", JSONObject().put("resources", resources))
        val site = listOf(
            ssid("Mgmt", password = "mgmt-pass-1").put("isManagement", true), // new
            ssid("Office", password = "office-key-1"), // as on the access point
            ssid("Guests", vlan = "30", auth = "OPEN", password = "").put("isGuest", true), // changed: VLAN 20 -> 30
            ssid("Lobby-Setup", password = "changed-key"), // the management SSID: left as it is
        ).map(::wireless)
        // Lobby-Setup is named as the management SSID, so its changed key is neither sent nor is
        // it deleted, even though the site list also has it.
        val result = await { done -> DeviceServices.instance.incrementalUpdateSsidsExceptMgmtSsid(ap, "Lobby-Setup", site) { done(it) } }
        assertTrue(result is Result.Success)
        // The DeviceStandIn records each write under "METHOD path", as a list of entries with
        // "new" and "old" sides that hold the items.
        val written = standIn.vars.getJSONObject("written")
        // Gives the name of the first item on the given side of each write under key, in order, or
        // null when no write was made under key.
        fun names(key: String, side: String) = written.optJSONArray(key)?.let { list ->
            (0 until list.length()).map { list.getJSONObject(it).getJSONObject(side).getJSONArray("items").getJSONObject(0).getString("name") }
        }
        // Office matches the access point, so only Mgmt (new) and Guests (changed) are posted, in
        // site list order.
        assertEquals(listOf("Mgmt", "Guests"), names("POST /config/wlan", "new"))
        // The second post carries vlan-id as the number 30, although the site sent vlanId as the
        // string "30".
        assertEquals(30, written.getJSONArray("POST /config/wlan").getJSONObject(1).getJSONObject("new").getJSONArray("items").getJSONObject(0).getInt("vlan-id"))
        // Lab is on the access point but not on the site, so it is deleted, and the delete's old
        // side names it.
        assertEquals(listOf("Lab"), names("DELETE /config/wlan", "old"))
        // No other method or path was written, so unchanged or kept SSIDs cause no update calls.
        assertEquals(setOf("POST /config/wlan", "DELETE /config/wlan"), written.keys().asSequence().toSet())

        // An access point whose SSID list cannot be read gets nothing.
        val (failing, failingAp) = masterAp("ssid-site-2", JSONObject().put("mac", "A4:88:73:15:00:32").put("failures", JSONObject().put("/config/wlan", 1)))
        // This device fails its first /config/wlan request, so the current SSID list cannot be
        // read.
        val failure = await { done -> DeviceServices.instance.incrementalUpdateSsidsExceptMgmtSsid(failingAp, "Lobby-Setup", site) { done(it) } }
        assertTrue(failure is Result.Failure)
        // An empty written object means no post and no delete were sent.
        assertFalse(failing.vars.getJSONObject("written").keys().hasNext())
    }
}
