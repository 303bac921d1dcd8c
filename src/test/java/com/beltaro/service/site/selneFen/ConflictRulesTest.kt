/*
 * Builds one site with a full config and one deployed switch through the JavaScript host. For each
 * case it then stores an AP config and a switch config, runs the conflict check and compares the
 * list it returns. The device configs start as fresh copies of the site's own AP and switch parts,
 * so they agree with the site until a case changes one field. Each conflict is read as its type,
 * pattern and group joined by spaces, and for VLAN and wireless conflicts the group is a VLAN id.
 */
package com.beltaro.service.site.selneFen

import app.session.DeviceRepository
import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.dal.deviceDriver.driver.model.NTP
import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.beltaro.features.device.model.ApConfiguration
import com.beltaro.features.device.model.DeviceTimezone
import com.beltaro.features.device.model.SwitchConfiguration
import host.JsHost
import io.realm.RealmList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.SiteRepository

/**
 * The conflict rules SelneFenService applies between a site's config and the device configs a
 * check stored: each kind (DNS, NTP, time zone, RF monitoring, VLAN, wireless) is found when one
 * device differs and not found when all agree.
 */
@RunWith(RobolectricTestRunner::class)
class ConflictRulesTest {

    private val js = JsHost {}
    private val site = "conflicts"
    /**
     * The MAC of the site's switch; a stored switch config must carry it to belong to that device.
     */
    private val switchMac = "70:7D:B9:35:00:07"

    private fun call(method: String, vararg args: Any?): JSONObject = js.callAndWait(method, args.toList(), 5000)

    /**
     * A WLAN map on both bands with WPA2-Personal, a password made from its name, and the given
     * VLAN id.
     */
    private fun wlan(name: String, vlan: String) = JSONObject().put("ssidName", name).put("enable2dot4GHz", true).put("enable5GHz", true)
        .put("authentication", "WPA2-Personal").put("password", "key-$name").put("isGuest", false).put("isEnabled", true)
        .put("isHidden", false).put("isManagement", false).put("vlanId", vlan)

    /**
     * Creates the site and gives it the config the cases compare against: VLANs 1 "default" and 10
     * "staff", the WLAN "Office" on VLAN 1, a domain with two DNS servers, one NTP server, an
     * offset of one hour, and RF monitoring on.
     */
    private fun createSite() {
        call("SiteDataService.createSite", JSONObject().put("siteId", site).put("name", site).put("type", "").put("address", "")
            .put("countryName", "").put("countryCode", "").put("createdTimestamp", "1").put("siteSnap", "")
            .put("supportedCountryArrayJson", "").put("siteConfigHistory", JSONObject.NULL))
        call("SiteDataService.updateSiteConfigToSite", JSONObject().put("siteId", site)
            .put("networkConfigs", JSONArray().put(JSONObject().put("vlanId", "1").put("networkName", "default"))
                .put(JSONObject().put("vlanId", "10").put("networkName", "staff")))
            .put("wirelessConfigs", JSONArray().put(wlan("Office", "1")))
            .put("switchOnlyMgmtSsidName", JSONObject.NULL).put("lastSwitchOnlyConfig", JSONObject.NULL)
            .put("dnsDomainName", "branch.example").put("dnsServer1", "192.168.10.1").put("dnsServer2", "9.9.9.9")
            .put("ntpConfigs", JSONArray().put(JSONObject().put("ntpServer", "ntp.example.net")))
            .put("hourOffset", 1).put("minuteOffset", 0).put("timezoneId", "Europe/Zurich")
            .put("selectedCountry", JSONObject.NULL).put("selectedTimezone", JSONObject.NULL)
            .put("isRfMonitoringEnabled", true).put("notes", JSONObject.NULL))
        // A switch of the site that uses the site's network config: VLANs are compared only then.
        call("DeviceDataService.createDevice", JSONObject().put("id", "sw").put("macAddress", switchMac).put("fmVersion", "3.3.0.16")
            .put("serialNo", "FOC07").put("hostname", "sw").put("model", "CBS350-8T").put("ipAddress", "").put("pid", "CBS350-8T")
            .put("vid", "V01").put("mdfid", "").put("swtid", "").put("isMasterAp", false).put("siteId", site).put("deployState", "deployed"))
    }

    /** What a check reads from devices that agree with the site: the site's own parts (fresh copies). */
    private fun ap(): ApConfiguration = SiteRepository().getSite(site)!!.siteConfig!!.apConfigPart

    /**
     * The site's switch part with the switch's MAC set, so the stored config belongs to the site's
     * one switch.
     */
    private fun switch(): SwitchConfiguration = SiteRepository().getSite(site)!!.siteConfig!!.switchConfigPart.apply { macAddress = switchMac }

    /** The conflicts ("type pattern group") found once a check stored [ap] and [switch]. */
    private fun conflicts(ap: ApConfiguration, switch: SwitchConfiguration): List<String> {
        // The device configs are stored between preparing the site and generating conflicts, and
        // the generate call must resolve true before the list is read.
        call("SelneFenService.prepareChecking", site)
        DeviceRepository().createOrUpdateApConfig(ap) {}
        DeviceRepository().createOrUpdateSwitchConfig(switch) {}
        assertEquals(true, call("SelneFenService.updateConfigAndGenerateConflict").get("resolve"))
        val list = call("SelneFenService.getConflictList").getJSONArray("resolve")
        // Each conflict becomes one string, such as "vlan mismatch 10", so a case can compare the
        // whole list at once.
        return (0 until list.length()).map { i ->
            list.getJSONObject(i).let { "${it.getString("conflictType")} ${it.getString("conflictPattern")} ${it.getString("group")}" }
        }
    }

    @Test
    fun eachConflictKindIsFoundWhenADeviceDiffersAndNotWhenAllAgree() {
        createSite()
        // Both configs are copies of the site's parts, so no conflict is found.
        assertEquals(emptyList<String>(), conflicts(ap(), switch()))

        // The same domain and servers as the site, with the servers in swapped order.
        val otherDns = DNS.Builder().fromJsonObject(JSONObject().put("dnsDomainName", "branch.example")
            .put("dnsServer1", "9.9.9.9").put("dnsServer2", "192.168.10.1")).build()
        assertEquals("servers in another order agree", emptyList<String>(), conflicts(ap(), switch().apply { dns = otherDns }))
        // otherDns is changed in place, and the next call hands it to a fresh switch config again.
        otherDns.dnsServers[1] = "8.8.8.8"
        // A server the site lacks is a DNS mismatch, listed once for the site in the group
        // "global".
        assertEquals(listOf("dns mismatch global"), conflicts(ap(), switch().apply { dns = otherDns }))
        // The servers agree again, but the domain name differs, which is also a mismatch.
        otherDns.apply { dnsServers[1] = "192.168.10.1"; domainName = "lab.example" }
        assertEquals(listOf("dns mismatch global"), conflicts(ap(), switch().apply { dns = otherDns }))

        // The AP adds a second NTP server to the site's one.
        assertEquals(listOf("ntp mismatch global"), conflicts(ap().apply { ntps = RealmList(NTP("ntp.example.net"), NTP("time.example.org")) }, switch()))
        // The zone id is the same, but an offset of two hours against the site's one hour still
        // mismatches.
        assertEquals(listOf("timezone mismatch global"), conflicts(ap(), switch().apply {
            timezone = DeviceTimezone.fromJSONObject(JSONObject().put("hourOffset", 2).put("minuteOffset", 0).put("timezoneId", "Europe/Zurich"))
        }))
        // The site has RF monitoring on, and the AP turns it off.
        assertEquals(listOf("rfMonitoring mismatch global"), conflicts(ap().apply { isRfMonitoringEnabled = false }, switch()))

        // The switch drops VLAN 10, which then leaves no device with it.
        assertEquals(listOf("vlan missingFromAllDevice 10"), conflicts(ap(), switch().apply { vlans = RealmList(VLAN("1", "default")) }))
        // VLAN 10 is present but named "office" against the site's "staff", so names are compared
        // too.
        assertEquals(listOf("vlan mismatch 10"), conflicts(ap(), switch().apply { vlans = RealmList(VLAN("1", "default"), VLAN("10", "office")) }))
        // The switch adds VLAN 40 to the site's two VLANs, and the site does not have it.
        assertEquals(listOf("vlan missingFromSite 40"), conflicts(ap(), switch().apply { vlans.add(VLAN("40", "lab")) }))

        // A fresh copy of the site's "Office" WLAN, renamed and moved to VLAN 10; the next case
        // still finds "Office" on VLAN 1 in the site.
        val lab = SiteRepository().getSite(site)!!.siteConfig!!.wirelessConfigs.first().apply { ssidName = "Lab"; vlanId = "10" }
        // With no WLAN on the AP, the site's WLAN on VLAN 1 is on no device.
        assertEquals(listOf("wireless missingFromAllDevice 1"), conflicts(ap().apply { wirelessConfigs = RealmList() }, switch()))
        // The AP carries "Lab" on VLAN 10, which the site does not have.
        assertEquals(listOf("wireless missingFromSite 10"), conflicts(ap().apply { wirelessConfigs.add(lab) }, switch()))
        // The site's own WLAN, hidden on the AP only, differs from the site's copy.
        assertEquals(listOf("wireless mismatch 1"), conflicts(ap().apply { wirelessConfigs.first().isHidden = true }, switch()))
    }
}
