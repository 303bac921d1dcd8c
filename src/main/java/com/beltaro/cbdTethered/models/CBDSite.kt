/*
 * Realm-persisted site record that converts to and from React Native bridge maps. toJsObjectMap
 * writes all five fields out, and the nested SiteBuilder fills one fresh instance from an incoming
 * map, so a site can cross the bridge in either direction.
 */
package com.beltaro.cbdTethered.models

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

/**
 *  Definition of a site object class using Realm
 */
open class CBDSite : RealmObject(), JsObjectable {

    /**
     * Each new instance gets a random UUID key unless fromJsMap overwrites it.
     */
    @PrimaryKey var siteId: String = UUID.randomUUID().toString()

    var name: String = ""

    var host: String = ""

    var port: String = ""

    var isReadOnly: Boolean = false

    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()
        map.putString("siteId", siteId)
        map.putString("name", name)
        map.putString("host", host)
        map.putString("port", port)
        map.putBoolean("isReadOnly", isReadOnly)

        return map
    }

    /**
     * Builder class for [CBDSite]
     */
    class SiteBuilder {

        /**
         * The builder holds a single instance, so repeated fromJsMap calls overwrite the same
         * object that getSite returns.
         */
        private val site = CBDSite()

        fun getSite() = site

        fun fromJsMap(map: ReadableMap): SiteBuilder {
            // A map without siteId gets a newly generated key rather than an empty one; missing
            // strings below fall back to empty.
            site.siteId = map.getString("siteId") ?: UUID.randomUUID().toString()
            site.name = map.getString("name") ?: ""
            site.host = map.getString("host") ?: ""
            site.port = map.getString("port") ?: ""

            // When the key is absent, isReadOnly keeps its false default.
            if (map.hasKey("isReadOnly"))
                site.isReadOnly = map.getBoolean("isReadOnly")

            return this
        }
    }
}
