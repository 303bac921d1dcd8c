/*
 * Holds a device's power figures as strings. The nested Builder fills them from an API JSON
 * object, and toJsObjectMap hands them to React Native as a map under its own key names.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.getNullableString
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

data class PowerUsage(
    var nominalPower: String = "0",
    var consumptionPower: String = "0",
    var usageThreshold: String = "0"
) : JsObjectable {

    /**
     * The keys differ from the property names: nominalPower goes out as totalPowerAllotted and
     * consumptionPower as powerUsed.
     */
    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("totalPowerAllotted", nominalPower)
            putString("powerUsed", consumptionPower)
            putString("usageThreshold", usageThreshold)
        }
    }

    class Builder {
        private var powerUsage: PowerUsage = PowerUsage()

        fun build(): PowerUsage {
            return powerUsage
        }

        /**
         * A field is overwritten only when getNullableString returns non-null, so absent keys keep
         * the default "0". The method returns the builder so build() can be chained.
         */
        fun buildFromApi(jsonObject: JSONObject): Builder {
            jsonObject.getNullableString("nominalPower")?.let {
                powerUsage.nominalPower = it
            }

            jsonObject.getNullableString("consumptionPower")?.let {
                powerUsage.consumptionPower = it
            }

            jsonObject.getNullableString("usageThreshold")?.let {
                powerUsage.usageThreshold = it
            }
            return this
        }
    }
}
