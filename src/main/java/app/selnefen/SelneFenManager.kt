package app.selnefen

import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.dal.deviceDriver.driver.model.NTP
import com.beltaro.dal.deviceDriver.driver.model.NTPList
import com.beltaro.dal.deviceDriver.driver.model.RfMonitoring
import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.beltaro.features.device.model.ApConfiguration
import com.beltaro.features.device.model.DeviceTimezone
import com.beltaro.features.device.model.JsObjectable
import com.beltaro.features.device.model.SwitchConfiguration
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.site.selneFen.ConfigConflict
import com.dravifen.CiscoLogger
import app.session.DeviceRepository
import site.SiteRepository

/**
 * Holds one site's configuration next to one AP configuration and any number of switch
 * configurations, and gathers ConfigConflict entries where they differ. Nothing here sets
 * apConfiguration or switchConfigs, so they must be filled before generateConflicts, or the checks
 * see only site values.
 */
class SelneFenManager(val siteId: String) {
    /**
     * Read once at construction and read again in clearConflicts; null when the site or its config
     * is missing, and then every site-side value below is null or empty.
     */
    private var siteConfig: SiteConfiguration? = SiteRepository().getSite(siteId)?.siteConfig
    var apConfiguration: ApConfiguration? = null
    var switchConfigs: MutableList<SwitchConfiguration> = mutableListOf()
    /**
     * Checks only append to this list, so running generateConflicts twice without clearConflicts
     * adds the same conflicts again.
     */
    val conflicts = mutableListOf<JsObjectable>()
    val deviceRepository by lazy { DeviceRepository() }

    // Orders VLAN ids numerically.
    private class ConflictOrderComparator : Comparator<String> {
        /**
         * Compares as integers, so "9" sorts before "10" where plain string order would put "10"
         * first; a non-numeric id makes toInt throw.
         */
        override fun compare(o1: String, o2: String): Int {
            return compareValues(o1.toInt(), o2.toInt())
        }
    }

    /**
     * Null names are dropped and the set keeps each SSID once even when both site and AP define
     * it.
     */
    private fun collectSsidNames(vlanId: String): Set<String> {
        val siteSsid = getSiteWirelessForVlan(vlanId).mapNotNull { it.ssidName }.toSet()
        val apSsid = getApWirelessForVlan(vlanId).mapNotNull { it.ssidName }
        return siteSsid.union(apSsid)
    }

    private fun getApWirelessForVlan(vlanId: String) =
        apConfiguration?.wirelessConfigs?.filter { it.vlanId == vlanId } ?: emptyList()

    private fun getSiteWirelessForVlan(vlanId: String) =
        siteConfig?.wirelessConfigs?.filter { it.vlanId == vlanId } ?: emptyList()

    /**
     * Takes the first match per switch, and a switch without the VLAN adds nothing, so the result
     * can be shorter than switchConfigs.
     */
    private fun getSwitchVlansById(vlanId: String): List<VLAN> =
        switchConfigs
            .mapNotNull { cfg -> cfg.vlans.firstOrNull { it.vlanId == vlanId } }

    fun checkDns() {
        val configs = collectDnsConfigs()
        val conflict = ConfigConflict(
            conflictType = ConflictType.DNS,
            configInSite = siteConfig?.dns,
            configInDevices = configs,
            group = ConflictGroup.Global
        )
        if (conflict.existConflict) conflicts += conflict
    }

    fun checkNtps() {
        val ntpLists = collectNtpConfigs()
        // Each NTP list is wrapped whole, so a device's servers are compared as one value against
        // the site's; a null site list becomes an empty one.
        val siteList = NTPList(siteConfig?.ntps ?: emptyList())
        val wrappedList = ntpLists.map { NTPList(it) }

        val conflict = ConfigConflict(
            conflictType = ConflictType.NTP,
            configInSite = siteList,
            configInDevices = wrappedList,
            group = ConflictGroup.Global
        )

        if (conflict.existConflict) {
            conflicts += conflict
        }
    }

    fun checkRfMonitoring() {
        // Skipped entirely unless both an AP and a site configuration exist.
        val ap = apConfiguration ?: return
        val site = siteConfig ?: return

        val siteRf = RfMonitoring(site.isRfMonitoringEnabled)
        val deviceRf = RfMonitoring(ap.isRfMonitoringEnabled)
        val conflict = ConfigConflict(
            conflictType = ConflictType.RfMonitoring,
            configInSite = siteRf,
            configInDevices = listOf(deviceRf),
            group = ConflictGroup.Global
        )

        if (conflict.existConflict) {
            conflicts += conflict
        }
    }

    fun checkTimezone() {
        val configs = collectTimezones()
        val conflict = ConfigConflict(
            conflictType = ConflictType.Timezone,
            configInSite = siteConfig?.timezone,
            configInDevices = configs,
            group = ConflictGroup.Global
        )
        if (conflict.existConflict) conflicts += conflict
    }

    fun checkVlan(vlanId: String) {
        val siteVlan = siteConfig?.vlans?.firstOrNull { it.vlanId == vlanId }
        val switchVlans = getSwitchVlansById(vlanId)

        val conflict = ConfigConflict(
            conflictType = ConflictType.Vlan,
            configInSite = siteVlan,
            configInDevices = switchVlans,
            group = ConflictGroup.VlanScope(vlanId)
        )

        // A switch lacking the VLAN also counts as a conflict.
        if (conflict.existConflict || switchVlans.size < switchConfigs.size)
            // Example: three switches, two carrying VLAN 20, give 2 < 3, so the conflict is
            // recorded even if existConflict is false.
            conflicts += conflict
    }

    fun checkWireless(vlanId: String) {
        collectSsidNames(vlanId).forEach { ssid ->
            val siteWireless = getSiteWirelessForVlan(vlanId).firstOrNull { it.ssidName == ssid }
            val apWireless = getApWirelessForVlan(vlanId).firstOrNull { it.ssidName == ssid }
            val conflict =
                ConfigConflict(
                    conflictType = ConflictType.Wireless,
                    configInSite = siteWireless,
                    configInDevices = listOfNotNull(apWireless),
                    group = ConflictGroup.VlanScope(vlanId)
                )
            if (conflict.existConflict) {
                conflicts += conflict
            }
        }
    }

    fun clearConflicts() {
        CiscoLogger.logDebug(
            SelneFenManager::class.java.simpleName,
            "SelneFenManager clear all"
        )

        // Site config is reloaded before the device repository is cleared for this site; AP and
        // switch data are dropped and must be set again.
        siteConfig = SiteRepository().getSite(siteId)?.siteConfig
        apConfiguration = null
        switchConfigs.clear()
        conflicts.clear()
        deviceRepository.clearDevices(siteId)
    }

    /**
     * Global checks run first, then VLAN checks in ascending id order, which fixes the order of
     * entries in conflicts.
     */
    fun generateConflicts() {
        CiscoLogger.logDebug(
            SelneFenManager::class.java.simpleName,
            "SelneFenManager start generate conflicts"
        )

        checkDns()
        checkNtps()
        checkTimezone()
        checkRfMonitoring()
        collectVlanIds().forEach { vlanId ->
            checkWireless(vlanId)

            val deviceCheckedVlans =
                DeviceRepository().getDevicesBySite(siteId).filter { it.isUseSiteNetworkConfig }
            if (deviceCheckedVlans.isNotEmpty()) checkVlan(vlanId)
        }
    }

    fun collectDnsConfigs(): List<DNS> {
        val list = mutableListOf<DNS>()
        // AP value comes first, then switches in list order; devices with no DNS are left out.
        apConfiguration?.dns?.let { list += it }
        list += switchConfigs.mapNotNull { it.dns }
        return list
    }

    fun collectNtpConfigs(): List<List<NTP>> {
        val list = mutableListOf<List<NTP>>()
        apConfiguration?.ntps?.let { list.add(it.toList()) }
        // Unlike DNS and timezone, every switch adds a list here, even an empty one.
        list.addAll(switchConfigs.map { it.ntps.toList() })
        return list
    }

    fun collectTimezones(): List<DeviceTimezone> {
        val list = mutableListOf<DeviceTimezone>()
        apConfiguration?.timezone?.let { list += it }
        list += switchConfigs.mapNotNull { it.timezone }
        return list
    }

    fun collectVlanIds(): List<String> =
        (siteConfig?.vlans?.map { it.vlanId } ?: emptyList()).toSet()
            .union(siteConfig?.wirelessConfigs?.map { it.vlanId }?.toSet() ?: emptySet())
            .union(switchConfigs.flatMap { it.vlans.map { vlan -> vlan.vlanId } }.toSet())
            .union(apConfiguration?.wirelessConfigs?.map { it.vlanId }?.toSet() ?: emptySet())
            .sortedWith(ConflictOrderComparator())

    fun hasConflicts() = conflicts.isNotEmpty()
}
