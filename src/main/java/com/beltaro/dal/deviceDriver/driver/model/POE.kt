/*
 * Holds one POE port setting, reads it from JSON and writes it to a React Native map using the
 * same four key names.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

class POE(var name: String = "",
          var interfaceType: Int = 1,
          var enabled: Boolean = true,
          var outputPower: String = "") : JsObjectable {

    /**
     * Gathers the map keys in one place for toJsObjectMap, while fromJSON spells out the same
     * strings itself.
     */
    private enum class JsKey(val key: String) {
        Name("name"),
        InterfaceType("interfaceType"),
        Enabled("enabled"),
        OutputPower("outputPower")
    }

    override fun toJsObjectMap(): ReadableMap = Arguments.createMap().apply {
        putString(JsKey.Name.key, name)
        putInt(JsKey.InterfaceType.key, interfaceType)
        putBoolean(JsKey.Enabled.key, enabled)
        putString(JsKey.OutputPower.key, outputPower)
    }

    companion object {
        fun fromJSON(poeJSONObject: JSONObject): POE =
            poeJSONObject.run {
                val name: String = optString("name", "")
                val interfaceType: Int = optInt("interfaceType", 1)
                // With no fallback given, optBoolean returns false when "enabled" is missing,
                // unlike the constructor default of true, whereas the other fields fall back to
                // the constructor defaults "" and 1.
                val enabled: Boolean = optBoolean("enabled")
                val outputPower: String = optString("outputPower", "")
                POE(name = name, interfaceType = interfaceType, enabled = enabled, outputPower = outputPower)
            }
    }
}
