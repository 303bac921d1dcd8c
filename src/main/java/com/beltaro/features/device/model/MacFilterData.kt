/*
 * MAC filter entry read from JSON through its Builder and written out in two shapes: apParams with
 * its own key names, and toJsObjectMap with the property names. The filter type is kept as a raw
 * Int and mapped to MacFilterType only when read.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

class MacFilterData : JsObjectable {
    var macAddress: String = ""
    var wlanProfileId: Int = 0
    var desc: String = ""
    var filterTypeInt: Int = 0

    class Builder {
        private var macFilterData = MacFilterData()

        fun buildFrom(jsonObject: JSONObject): Builder {
            // optString and optInt give an empty string and 0 for missing keys, so an absent
            // filterTypeInt reads as BlackList.
            macFilterData.macAddress = jsonObject.optString("macAddress")
            macFilterData.wlanProfileId = jsonObject.optInt("wlanProfileId")
            macFilterData.desc = jsonObject.optString("desc")
            macFilterData.filterTypeInt = jsonObject.optInt("filterTypeInt")

            return this
        }

        fun build(): MacFilterData {
            return macFilterData
        }
    }

    fun getFilterType(): MacFilterType {
        for (type in MacFilterType.values()) {
            if (type.rawValue == filterTypeInt) {
                return type
            }
        }

        // Any value with no matching type, such as 5, falls back to WhiteList.
        return MacFilterType.WhiteList
    }

    fun setFilterType(value: MacFilterType) {
        filterTypeInt = value.rawValue
    }

    val apParams: Map<String, Any>
        get() {
            // Sends the raw filterTypeInt, so a value outside the enum passes through unchanged
            // instead of as WhiteList.
            return mapOf(
                "macaddress" to macAddress,
                "description" to desc,
                "listtype" to filterTypeInt,
                "wlanProfileId" to wlanProfileId
            )
        }

    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("macAddress", macAddress)
            putInt("wlanProfileId", wlanProfileId)
            putString("desc", desc)
            putInt("filterTypeInt", filterTypeInt)
        }
    }
}
