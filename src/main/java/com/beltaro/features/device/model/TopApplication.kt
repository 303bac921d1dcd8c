/*
 * Holds one application's name and data usage, parsed from JSON with the default Gson from
 * GsonUtils and exposed as a bridge map with topApp-prefixed keys. buildFrom parses a single
 * object and buildListFrom parses a JSON array.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken

class TopApplication: JsObjectable {
    var name = ""
    var dataUsage = 0.0
    var dataUsagePercent = 0.0

    companion object {
        fun buildFrom(json:String):TopApplication {
            return GsonUtils.getDefaultGson().fromJson<TopApplication>(json, object : TypeToken<TopApplication>() {}.type)
        }

        fun buildListFrom(json:String):List<TopApplication> {
            // The anonymous TypeToken keeps the List element type at runtime, so Gson builds
            // TopApplication items instead of generic maps.
            return GsonUtils.getDefaultGson().fromJson<List<TopApplication>>(json, object : TypeToken<List<TopApplication>>() {}.type)
        }
    }

    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()
        map.putString("topAppName", name)
        map.putDouble("topAppDataUsage", dataUsage)
        map.putDouble("topAppDataUsagePercent", dataUsagePercent)

        return map
    }
}
