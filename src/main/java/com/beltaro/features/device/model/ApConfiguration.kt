/*
 * Stores an access point configuration for a site as a Realm object keyed by siteId, holding NTP
 * servers, wireless configs, DNS, timezone and the RF monitoring flag. Builder either sets fields
 * one at a time or fills them all from a React Native map. toJsObjectMap turns the object back
 * into such a map.
 */
package com.beltaro.features.device.model

import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.dal.deviceDriver.driver.model.NTP
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID
import org.json.JSONException

open class ApConfiguration : RealmObject(), JsObjectable {

  var ntps: RealmList<NTP> = RealmList()
  @PrimaryKey var siteId: String = ""
  var wirelessConfigs: RealmList<Wireless> = RealmList()
  var dns: DNS? = null
  var timezone: DeviceTimezone? = null
  var isRfMonitoringEnabled: Boolean = false

  /**
   * The output does not match the input shape: NTP servers go out under ntpConfigs but are read
   * from ntps, and DNS and timezone entries are merged into the top level rather than nested.
   */
  override fun toJsObjectMap(): ReadableMap = Arguments.createMap().apply {
    this.putString("siteId", this@ApConfiguration.siteId)
    this.putArray("wirelessConfigs", Wireless.toJsObjectReadableArray(this@ApConfiguration.wirelessConfigs))
    // merge copies the DNS map's keys into this map; a null dns adds nothing.
    this@ApConfiguration.dns?.let { this.merge(it.toJsObjectMap()) }
    this.putArray("ntpConfigs", NTP.toJsObjectNtpArray(this@ApConfiguration.ntps))
    this@ApConfiguration.timezone?.let { this.merge(it.toJsObjectMap()) }
    this.putBoolean("isRfMonitoringEnabled", this@ApConfiguration.isRfMonitoringEnabled)
  }

  class Builder {

    /**
     * Every setter changes this one instance, and build returns it as is. Using the Builder after
     * build therefore changes the object already returned.
     */
    private var apConfig = ApConfiguration()

    fun ntps(ntps: RealmList<NTP>): Builder {
      this.apConfig.ntps = ntps
      return this
    }

    fun wirelessConfigs(wirelessConfigs: RealmList<Wireless>): Builder {
      this.apConfig.wirelessConfigs = wirelessConfigs
      return this
    }

    fun ntps(ntps: List<NTP>): Builder {
      // The List overloads wrap the items in a new RealmList; the RealmList overloads keep the
      // list that was passed in.
      this.apConfig.ntps = RealmList(*ntps.toTypedArray())
      return this
    }

    fun wirelessConfigs(wirelessConfigs: List<Wireless>): Builder {
      this.apConfig.wirelessConfigs = RealmList(*wirelessConfigs.toTypedArray())
      return this
    }

    fun build(): ApConfiguration = this.apConfig

    @Throws(JSONException::class)
    fun buildFromReadableMap(map: ReadableMap): ApConfiguration {
      // A missing siteId gets a random UUID, so each such call creates a new primary key.
      this.apConfig.siteId = map.getString("siteId") ?: UUID.randomUUID().toString()
      // An absent dns, wirelessConfigs, ntps or timezone leaves that field as it was, either the
      // default or a value set earlier on this Builder.
      map.getMap("dns")?.let {
        this.apConfig.dns = DNS.Builder().fromJsObjectMap(it).build()
      }
      map.getArray("wirelessConfigs")?.let {
        this.apConfig.wirelessConfigs = Wireless.buildWirelessConfigsFromReadableArray(it)
      }
      map.getArray("ntps")?.let {
        this.apConfig.ntps = NTP.buildNtpConfigsFromReadableArray(it)
      }
      map.getMap("timezone")?.let {
        this.apConfig.timezone = DeviceTimezone.fromJsObjectMap(it)
      }
      // Unlike the keys above, this key is read without a presence check.
      this.apConfig.isRfMonitoringEnabled = map.getBoolean("isRfMonitoringEnabled")
      return this.apConfig
    }

    fun dns(dns: DNS?): Builder {
      this.apConfig.dns = dns
      return this
    }

    fun isRfMonitoringEnabled(isEnabled: Boolean): Builder {
      this.apConfig.isRfMonitoringEnabled = isEnabled
      return this
    }

    fun siteId(siteId: String): Builder {
      this.apConfig.siteId = siteId
      return this
    }

    fun timezone(timezone: DeviceTimezone?): Builder {
      this.apConfig.timezone = timezone
      return this
    }
  }
}
