/*
 * Defines a site record that Realm stores, keyed by siteId. Its Builder fills the record from a
 * React Native ReadableMap, and toJsObjectMap writes it back under the same keys. The timestamp
 * travels as a decimal string. The current siteConfig and its history list are converted by
 * SiteConfiguration helpers.
 */
package com.beltaro.features.site.model

import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONException
import java.util.Date
import java.util.UUID

open class Site : RealmObject(), JsObjectable {
    /**
     * Each new instance gets a random UUID, which the builder may overwrite.
     */
    @PrimaryKey var siteId = UUID.randomUUID().toString()
    var name = ""
    var type = ""
    var address = ""
    var countryName = ""
    var countryCode = ""
    var createdTimestamp = Date().time
    var siteSnap = ""
    var supportedCountryArrayJson = ""
    /**
     * Holds the integer code of an OperationFieldType rather than the enum itself.
     */
    var operationFieldType = OperationFieldType.None.type
    var siteConfigHistory = RealmList<SiteConfiguration>()
    var latitude = 0.0
    var longitude = 0.0
    var deviceConfigCompleted = false

    var siteConfig : SiteConfiguration? = null
    /**
     * Returns the first wireless config flagged as management. It returns null when siteConfig,
     * its wireless list or a matching entry is absent.
     */
    fun getManageSiteSSID() : Wireless? {
        return siteConfig?.wirelessConfigs?.firstOrNull { it.isManagement }
    }


    override fun toJsObjectMap(): ReadableMap =
        Arguments.createMap()
            .apply {
                putString("siteId", siteId)
                putString("name", name)
                putString("type", type)
                putString("address", address)
                putString("countryName", countryName)
                putString("countryCode", countryCode)
                putDouble("latitude", latitude)
                putDouble("longitude", longitude)
                // Sent as a decimal string, which buildFromReadableMap parses back with toLong.
                putString("createdTimestamp", createdTimestamp.toString())
                putString("siteSnap", siteSnap)
                putBoolean("deviceConfigCompleted", deviceConfigCompleted)
                putString("supportedCountryArrayJson", supportedCountryArrayJson)
                // The key is left out when siteConfig is null. The builder only sets siteConfig
                // when the key is present.
                siteConfig?.let {
                    putMap("siteConfig", it.toJsObjectMap())
                }
                putInt("operationFieldType", operationFieldType)
                putArray("siteConfigHistory", SiteConfiguration.toJsObjectSiteConfigArray(
                    siteConfigHistory.toList()))
            }

    class Builder {
        private var site = Site()
        fun build() = site
        @Throws(JSONException::class)
        fun buildFromReadableMap(map: ReadableMap) = apply {
            // A null siteId produces a new random UUID, so that record gets a different primary
            // key.
            site.siteId             = map.getString("siteId") ?: UUID.randomUUID().toString()
            site.name               = map.getString("name") ?: ""
            site.type               = map.getString("type") ?: ""
            site.address            = map.getString("address") ?: ""
            site.countryName        = map.getString("countryName") ?: ""
            site.countryCode        = map.getString("countryCode") ?: ""
            // Numeric and boolean reads are guarded by hasKey so absent keys keep their defaults.
            // For example, a map without latitude yields 0.0.
            site.latitude           = if (map.hasKey("latitude")) map.getDouble("latitude") else 0.0
            site.longitude          = if (map.hasKey("longitude")) map.getDouble("longitude") else 0.0
            // A null value falls back to the current time. A non-numeric string such as "abc"
            // makes toLong throw NumberFormatException.
            site.createdTimestamp   = map.getString("createdTimestamp")?.toLong() ?: Date().time
            site.siteSnap           = map.getString("siteSnap") ?: ""
            if (map.hasKey("deviceConfigCompleted")) {
                site.deviceConfigCompleted = map.getBoolean("deviceConfigCompleted")
            }
            site.supportedCountryArrayJson = map.getString("supportedCountryArrayJson") ?: ""
            if (map.hasKey("operationFieldType")) {
                site.operationFieldType = map.getInt("operationFieldType")
            }
            // A null array leaves the empty RealmList that was created at construction.
            map.getArray("siteConfigHistory")?.let {
                site.siteConfigHistory = SiteConfiguration.buildSiteConfigsFromReadableArray(it)
            }
            if (map.hasKey("siteConfig")) {
                map.getMap("siteConfig")?.let {
                    site.siteConfig = SiteConfiguration.buildSiteConfigFromJsObject(it)
                }
            }
        }
    }
}
