/*
 * Describes one unit of a switch stack, filled from an API JSON object and sent to JavaScript as a
 * bridge map. buildFromApi copies only the keys that getNullableString returns as non-null, so
 * missing values stay as empty strings. MAC addresses are passed through
 * MacAddressUtils.formatMacAddress before they are stored.
 */
package com.beltaro.features.device.model

import device.serial.MacAddressUtils
import com.beltaro.common.utility.extension.getNullableString
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

data class SwitchStackInfo(
    var unitId: String = "",
    var firmwareVersion: String = "",
    var serialNo: String = "",
    var model: String = "",
    var macAddress: String = "",
    var role: String = "",
):JsObjectable {

    class Builder {
        /**
         * build returns this same instance, so buildFromApi can be called more than once, and each
         * later call overwrites only the fields present in its JSON.
         */
        private val stackInfo = SwitchStackInfo()

        fun buildFromApi(jsonObject: JSONObject): Builder {
            jsonObject.getNullableString("unitId")?.let { stackInfo.unitId = it }
            jsonObject.getNullableString("firmwareVersion")?.let { stackInfo.firmwareVersion = it }
            jsonObject.getNullableString("serialNo")?.let { stackInfo.serialNo = it }
            jsonObject.getNullableString("model")?.let { stackInfo.model = it }
            jsonObject.getNullableString("macAddress")?.let { stackInfo.macAddress = MacAddressUtils.formatMacAddress(it) }
            jsonObject.getNullableString("role")?.let { stackInfo.role = it }

            return this
        }

        fun build(): SwitchStackInfo {
            return stackInfo
        }
    }

    override fun toJsObjectMap(): ReadableMap {
       val map = Arguments.createMap()
       map.putString("unitId", unitId)
       // The bridge key is fmVersion, not the property name, so code reading the map must use the
       // shorter key.
       map.putString("fmVersion", firmwareVersion)
       map.putString("serialNo", serialNo)
       map.putString("model", model)
       map.putString("macAddress", macAddress)
       map.putString("role", role)

       return map
    }
}
