/*
 * Holds one site's VLAN, wireless, DNS, NTP and timezone settings as a Realm object and converts
 * them to and from React Native bridge maps. Incoming maps go through buildSiteConfigFromJsObject,
 * and toJsObjectMap writes the fields back out. Both methods flatten the DNS and timezone entries
 * into the same top-level map. The setters for the wireless configs and the switch-only management
 * SSID name clear each other. apConfigPart and switchConfigPart pass the shared DNS, NTP and
 * timezone values into the AP and switch configurations.
 */
package com.beltaro.features.site.model

import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.dal.deviceDriver.driver.model.NTP
import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.features.device.model.ApConfiguration
import com.beltaro.features.device.model.DeviceTimezone
import com.beltaro.features.device.model.JsObjectable
import com.beltaro.features.device.model.SwitchConfiguration
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import extensions.merge

import io.realm.RealmList
import io.realm.RealmObject

import java.time.Duration
import java.time.Instant

import org.json.JSONException

open class SiteConfiguration : RealmObject, JsObjectable {
    var siteId: String = ""

    var vlans: RealmList<VLAN> = RealmList()

    // Setting non-empty wireless configs clears switchOnlyMgmtSsidName.
    var wirelessConfigs: RealmList<Wireless> = RealmList()
        private set

    // Setting it through setSwitchOnlyMgmtSsidName clears wirelessConfigs.
    var switchOnlyMgmtSsidName: String? = null
        private set

    var lastSwitchOnlyConfig: String? = null

    var dns: DNS? = null

    var ntps: RealmList<NTP> = RealmList()

    var timezone: DeviceTimezone? = null

    var isRfMonitoringEnabled: Boolean = false

    var isWiredConnected: Boolean = false

    /**
     * Defaults to whole seconds since the Unix epoch, with any fraction dropped, so an instant
     * 1700000000.9 seconds after the epoch gives 1700000000.
     */
    var createDate: Long = Duration.between(Instant.EPOCH, Instant.now()).seconds

    var notes: String = ""

    constructor()

    constructor(siteId: String) : this() {
        this.siteId = siteId
    }

    /**
     * An empty list is ignored entirely, so the previous configs and the SSID name both stay as
     * they were.
     */
    fun setWirelessConfigs(wirelessConfigs: RealmList<Wireless>) {
        if (wirelessConfigs.isNotEmpty()) {
            this.wirelessConfigs = wirelessConfigs
            clearSwitchOnlyMgmtSsidName()
        }
    }

    /**
     * The wireless list is emptied in place rather than replaced, so other holders of the same
     * list also see it empty.
     */
    fun setSwitchOnlyMgmtSsidName(ssidName: String) {
        switchOnlyMgmtSsidName = ssidName
        clearWirelessConfigs()
    }

    fun clearVlans() {
        vlans.clear()
    }

    /**
     * Afterwards the list holds exactly one entry, the default VLAN.
     */
    fun setVlansToDefaultValue() {
        clearVlans()
        val defVlan = VLAN.defaultVlan()
        vlans.add(defVlan)
    }

    fun clearWirelessConfigs() {
        wirelessConfigs.clear()
    }

    fun clearSwitchOnlyMgmtSsidName() {
        switchOnlyMgmtSsidName = null
    }

    /**
     * Keeps every wireless entry but empties both of its radius lists.
     */
    fun clearWirelessRadius() {
        wirelessConfigs.forEach { wireless ->
            wireless.costRadiusList.clear()
            wireless.authRadiusList.clear()
        }
    }

    /**
     * ntpConfigs is always present, even when it is empty. DNS and timezone entries are merged
     * into the top level only when those objects are non-null, with timezone merged after DNS.
     */
    val advancedConfigsParams: Map<String, Any>
        get() {
            return mutableMapOf<String, Any>().apply {
                dns?.also { d ->
                    merge(d.getRnParams())
                }
                set("ntpConfigs", NTP.toRNParamsList(ntps))
                timezone?.also { t ->
                    merge(t.getRnParams())
                }
            }
        }

    /**
     * Only checks for null, so a dns or timezone that has been cleared but is still non-null makes
     * this false.
     */
    val isAdvancedConfigsEmpty: Boolean
        get() {
            return dns == null &&
                    ntps.isEmpty() &&
                    timezone == null
        }

    /**
     * Clears DNS and resets the timezone in place without nulling them, so isAdvancedConfigsEmpty
     * can still report false afterwards.
     */
    fun clearAdvancedConfigs(
    ) {
        dns?.clear()
        ntps.clear()
        timezone?.reset()
    }

    /**
     * The AP part is the only one that carries the wireless configs and the RF monitoring flag.
     */
    val apConfigPart: ApConfiguration
        get() {
            return ApConfiguration.Builder()
                .siteId(siteId)
                .wirelessConfigs(wirelessConfigs)
                .dns(dns)
                .ntps(ntps)
                .timezone(timezone)
                .isRfMonitoringEnabled(isRfMonitoringEnabled)
                .build()
        }

    /**
     * The switch part is the only one that carries the VLANs.
     */
    val switchConfigPart: SwitchConfiguration
        get() {
            return SwitchConfiguration.Builder()
                .siteId(siteId)
                .vlans(vlans)
                .dns(dns)
                .ntps(ntps)
                .timezone(timezone)
                .build()
        }

    companion object {
        @Throws(JSONException::class)
        fun buildSiteConfigFromJsObject(siteConfigMap: ReadableMap): SiteConfiguration {
            return SiteConfiguration().apply {
                siteConfigMap.getString("siteId")?.also { d ->
                    siteId = d
                }
                siteConfigMap.getArray("networkConfigs")?.also { d ->
                    vlans = VLAN.buildVlanConfigsFromReadableArray(d)
                }
                siteConfigMap.getArray("wirelessConfigs")?.also { d ->
                    wirelessConfigs = Wireless.buildWirelessConfigsFromReadableArray(d)
                }
                siteConfigMap.getString("switchOnlyMgmtSsidName")?.also { d ->
                    switchOnlyMgmtSsidName = d
                }
                siteConfigMap.getString("lastSwitchOnlyConfig")?.also { d ->
                    lastSwitchOnlyConfig = d
                }
                // DNS and timezone are always rebuilt from the top-level map, even if it has none
                // of their keys.
                dns = DNS.Builder().fromJsObjectMap(siteConfigMap).build()
                siteConfigMap.getArray("ntpConfigs")?.also { d ->
                    ntps = NTP.buildNtpConfigsFromReadableArray(d)
                }
                timezone = DeviceTimezone.fromJsObjectMap(siteConfigMap)
                if (siteConfigMap.hasKey("isRfMonitoringEnabled")) {
                    isRfMonitoringEnabled = siteConfigMap.getBoolean("isRfMonitoringEnabled")
                }
                if (siteConfigMap.hasKey("isWiredConnected")) {
                    isWiredConnected = siteConfigMap.getBoolean("isWiredConnected")
                }
                if (siteConfigMap.hasKey("createDate")) {
                    // JS numbers arrive as doubles and are truncated, so 1700000000.6 becomes
                    // 1700000000.
                    createDate = siteConfigMap.getDouble("createDate").toLong()
                }
                siteConfigMap.getString("notes")?.also { d ->
                    notes = d
                }
            }
        }

        @Throws(JSONException::class)
        fun buildSiteConfigsFromReadableArray(array: ReadableArray): RealmList<SiteConfiguration> {
            val siteConfigs = RealmList<SiteConfiguration>()
            for (i in 0 until array.size()) {
                val siteConfigMap = array.getMap(i)
                val siteConf = buildSiteConfigFromJsObject(siteConfigMap)
                siteConfigs.add(siteConf)
            }
            return siteConfigs
        }

        fun toJsObjectSiteConfigArray(siteConfigList: List<SiteConfiguration>): ReadableArray {
            return Arguments.createArray().apply {
                for (siteConfig in siteConfigList) {
                    pushMap(siteConfig.toJsObjectMap())
                }
            }
        }
    }

    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("siteId", siteId)
            putArray("networkConfigs", VLAN.toJsObjectVlanArray(vlans))
            putArray("wirelessConfigs", Wireless.toJsObjectReadableArray(wirelessConfigs))
            // A null value is written as an empty string, so after a round trip the field reads
            // back as "" instead of null.
            putString("switchOnlyMgmtSsidName", switchOnlyMgmtSsidName ?: "")
            putString("lastSwitchOnlyConfig", lastSwitchOnlyConfig ?: "")
            dns?.also { d ->
                merge(d.toJsObjectMap())
            }
            putArray("ntpConfigs", NTP.toJsObjectNtpArray(ntps))
            timezone?.also { t ->
                merge(t.toJsObjectMap())
            }
            putBoolean("isRfMonitoringEnabled", isRfMonitoringEnabled)
            putBoolean("isWiredConnected", isWiredConnected)
            putDouble("createDate", createDate.toDouble())
            putString("notes", notes)
        }
    }

    /**
     * Mirrors isWiredConnected.
     */
    val noNeedConnectWiFi: Boolean
        get() {
            return isWiredConnected
        }

    val existMgmtWireless: Boolean
        get() {
            // True when at least one wireless entry is flagged as management.
            return wirelessConfigs.isNotEmpty() && wirelessConfigs.firstOrNull { w -> w.isManagement } != null
        }


    val mgmtWireless: Wireless?
        get() {
            // Returns the first management entry in list order, or null if there is none.
            return wirelessConfigs.firstOrNull { w -> w.isManagement }
        }

}
