/*
 * Stores a device timezone as an hour and minute offset, a timezone id, and country and zone
 * names, persisted through Realm. An instance can be built from a JSON object or a React Native
 * map. It can be exported back as a ReadableMap or a plain Map. It can also be turned into the XML
 * parameter string a switch driver uses to set time. matchWith and stringKeyForOrderList let
 * config-matching code compare instances by offsets and id.
 */
package com.beltaro.features.device.model

import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.beltaro.dal.deviceDriver.driver.model.ConfigMatchable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmObject
import org.json.JSONObject

/**
 * Every constructor argument defaults to a companion constant, so DeviceTimezone() holds the same
 * values that reset() restores.
 */
open class DeviceTimezone(hourOffset: Int = defaultHourOffSet, minuteOffset: Int = defaultMinuteOffset, timezoneId: String = defaultTimezoneId,  selectedCountry: String = defaultSelectedCountry, selectedTimezone: String = defaultSelectedTimezone): RealmObject(), JsObjectable,  ConfigMatchable {

    var hourOffset: Int = hourOffset
    var minuteOffset: Int = minuteOffset
    var timezoneId: String = timezoneId //'timezoneId' is the key returned by stringKeyForOrderList.
    var selectedCountry: String = selectedCountry
    var selectedTimezone : String = selectedTimezone

    override fun matchWith(another: Any) : Boolean
    {
        if (another is DeviceTimezone) {
            // selectedCountry and selectedTimezone are not compared. Two instances with offset
            // -8:00 and the same id therefore match even when their country names differ.
            if (hourOffset == another.hourOffset && minuteOffset == another.minuteOffset && timezoneId == another.timezoneId) {
                return true
            }
        }
        return false
    }

    override val stringKeyForOrderList: String
        get() = "timezoneId"


    fun getRnParams() : Map<String, Any> {
        val lang = mutableMapOf<String, Any>()
        lang["hourOffset"] = hourOffset
        lang["minuteOffset"] = minuteOffset
        lang["timezoneId"] = timezoneId
        lang["selectedCountry"] = selectedCountry
        lang["selectedTimezone"] = selectedTimezone
        return lang
    }

    /**
     * Sends only the offsets: one TimeZone entry with offsetHour and offsetMinute inside a
     * TimeSetting section with the Set action. With the defaults it sends "-8" and "0". The id and
     * names are not included.
     */
    fun getSwitchDriverSetParamsString() : String {
        val field = SwitchTeslaXmlPostGenerator.SectionField(
            "TimeSetting",
            SwitchTeslaXmlPostGenerator.Action.Set
        )
        val entryTag = "TimeZone"
        val items = arrayListOf<List<SwitchTeslaXmlPostGenerator.TagField>>().apply(){
            add(listOf(
                SwitchTeslaXmlPostGenerator.TagField("offsetHour", hourOffset.toString()),
                SwitchTeslaXmlPostGenerator.TagField("offsetMinute", minuteOffset.toString())
            ))}

        return SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(field, SwitchTeslaXmlPostGenerator.generateEntrys(entryTag, items))
    }

    companion object {
        /**
         * optInt and optString fall back to 0 and "" for missing keys. A JSON object without
         * hourOffset therefore yields 0, not the default -8. selectedCountry and selectedTimezone
         * are never read and keep their defaults.
         */
        fun fromJSONObject(deviceTimezone: JSONObject) : DeviceTimezone {
            return DeviceTimezone().apply {
                hourOffset = deviceTimezone.optInt("hourOffset")
                minuteOffset = deviceTimezone.optInt("minuteOffset")
                timezoneId = deviceTimezone.optString("timezoneId")
            }
        }

        /**
         * Integers are copied only when their key is present, and strings only when non-null.
         * Anything else keeps the constructor default.
         */
        fun fromJsObjectMap(from : ReadableMap) : DeviceTimezone{
            return DeviceTimezone().apply {
                if (from.hasKey("hourOffset")) {hourOffset = from.getInt("hourOffset")}
                if (from.hasKey("minuteOffset")) {minuteOffset = from.getInt("minuteOffset")}
                if (from.getString("timezoneId") != null) {timezoneId = from.getString("timezoneId")!!}
                if (from.getString("selectedCountry") != null) {selectedCountry = from.getString("selectedCountry")!!}
                if (from.getString("selectedTimezone") != null) {selectedTimezone = from.getString("selectedTimezone")!!}

            }
        }

        /**
         * These constants supply both the constructor defaults and the values reset() restores.
         */
        const val defaultHourOffSet = -8
        const val defaultMinuteOffset = 0
        const val defaultTimezoneId = "t05"
        const val defaultSelectedCountry = "United States"
        const val defaultSelectedTimezone = "America/Los_Angeles"
    }

    /**
     * Exports the same five keys as getRnParams, but as a React Native ReadableMap.
     */
    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putInt("hourOffset", hourOffset)
            putInt("minuteOffset", minuteOffset)
            putString("timezoneId", timezoneId)
            putString("selectedCountry", selectedCountry)
            putString("selectedTimezone", selectedTimezone)
        }
    }

    fun reset() {
        hourOffset = defaultHourOffSet
        minuteOffset = defaultMinuteOffset
        timezoneId = defaultTimezoneId
        selectedCountry = defaultSelectedCountry
        selectedTimezone = defaultSelectedTimezone
    }


}
