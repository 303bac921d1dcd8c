/*
 * Stores one switch's site, VLAN, DNS, NTP and timezone settings as a Realm object keyed by MAC
 * address, and turns them into a React Native bridge map. The Builder fills a single instance
 * through chained setters, and build hands back that same instance. The list overloads wrap plain
 * lists into a RealmList. toJsObjectMap writes fixed keys first, then adds DNS and timezone
 * entries only when those objects are present.
 */
package com.beltaro.features.device.model

import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.dal.deviceDriver.driver.model.NTP
import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SwitchConfiguration: RealmObject(), JsObjectable {

    var siteId: String = ""
    /**
     * Because macAddress is the primary key, two configurations saved with the same MAC refer to
     * one stored record.
     */
    @PrimaryKey var macAddress: String = ""
    var vlans = RealmList<VLAN>()
    var dns: DNS? = null
    var ntps = RealmList<NTP>()
    var timezone: DeviceTimezone? = null

    class Builder {
        /**
         * build returns this object itself, not a copy, so any setter called after build still
         * changes the returned configuration.
         */
        private val switchConfig = SwitchConfiguration()

        fun siteId(siteId: String): Builder {
            switchConfig.siteId = siteId
            return this
        }

        fun macAddress(macAddress: String): Builder {
            switchConfig.macAddress = macAddress
            return this
        }

        fun vlans(vlans: RealmList<VLAN>): Builder {
            switchConfig.vlans = vlans
            return this
        }

        fun vlans(vlans: List<VLAN>): Builder {
            // The list is spread into a new RealmList, so later edits to the caller's list do not
            // reach the configuration.
            switchConfig.vlans = RealmList(*vlans.toTypedArray())
            return this
        }

        fun dns(dns: DNS?): Builder {
            switchConfig.dns = dns
            return this
        }

        fun ntps(ntps: RealmList<NTP>): Builder {
            switchConfig.ntps = ntps
            return this
        }

        fun ntps(ntps: List<NTP>): Builder {
            switchConfig.ntps = RealmList(*ntps.toTypedArray())
            return this
        }

        fun timezone(timezone: DeviceTimezone?): Builder {
            switchConfig.timezone = timezone
            return this
        }

        fun build(): SwitchConfiguration {
            return switchConfig
        }
    }

    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()
        map.putString("siteId", siteId)
        map.putString("macAddress", macAddress)
        map.putArray("networkConfigs", VLAN.toJsObjectVlanArray(vlans))
        // DNS and timezone maps are merged flat into the top level rather than nested under their
        // own key, and nothing is added when they are null.
        dns?.let { map.merge(it.toJsObjectMap()) }
        map.putArray("ntpConfigs", NTP.toJsObjectNtpArray(ntps))
        timezone?.let { map.merge(it.toJsObjectMap()) }

        return map
    }
}
