/*
 * Collects two lists of RADIUS entries from one API JSON object and returns both to the JavaScript
 * side as a single map. Builder.buildFromApi parses each named array through parseRadius, tagging
 * authRadiusList entries as authentication ones and costRadiusList entries as not, which decides
 * the keys Radius.toDriverObjectMap later uses. toJsObjectMap writes the lists back under the same
 * two keys.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.dravifen.CiscoLogger
import org.json.JSONArray
import org.json.JSONObject

data class RadiusList(
    var authRadiusList: List<Radius> = emptyList(),
    var costRadiusList: List<Radius> = emptyList()
) : JsObjectable {

    class Builder {
        /**
         * build returns this same instance, so later buildFromApi calls on the builder change an
         * object already handed out.
         */
        private var radiusList = RadiusList()

        fun buildFromApi(jsonObject: JSONObject): Builder {
            radiusList.authRadiusList = parseRadius(jsonObject, "authRadiusList", true)
            radiusList.costRadiusList = parseRadius(jsonObject, "costRadiusList", false)
            return this
        }

        fun build(): RadiusList {
            return radiusList
        }
    }

    companion object {

        fun parseRadius(
            jsonObject: JSONObject,
            key: String,
            isAuthRadius: Boolean
        ): List<Radius> {
            // A missing key or a non-array value makes optJSONArray return null, so either case
            // yields an empty list rather than an error.
            val radiusArray = jsonObject.optJSONArray(key) ?: JSONArray()
            // Shared keys and passwords are kept out of the log
            CiscoLogger.logCore.logDebug(Companion::class.java.simpleName, "key=$key radiusCount=${radiusArray.length()}")
            val radiusList = mutableListOf<Radius>()
            for (i in 0 until radiusArray.length()) {
                // getJSONObject throws a JSONException if an element is not an object, which
                // aborts the whole parse; a fresh Builder per element keeps each Radius a separate
                // record.
                val radius = Radius.Builder().buildFromJS(radiusArray.getJSONObject(i), isAuthRadius).build()
                CiscoLogger.logCore.logInfo(Companion::class.java.simpleName, "radius=serverIndex=${radius.serverIndex} radiusServerIp=${radius.radiusServerIp}")
                radiusList.add(radius)
            }
            return radiusList
        }
    }

    /**
     * An empty list still writes its key, with an empty array as the value.
     */
    override fun toJsObjectMap(): ReadableMap {
        val out: WritableMap = Arguments.createMap()
        out.putArray("authRadiusList", Radius.toJsReadableArray(authRadiusList))
        out.putArray("costRadiusList", Radius.toJsReadableArray(costRadiusList))
        return out
    }
}
