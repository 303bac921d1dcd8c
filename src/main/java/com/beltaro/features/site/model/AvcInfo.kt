/*
 * Holds four values (app, group, usage and throughput) and moves them in both directions. The
 * builder fills them from a JSON object, and toJsObjectMap returns them to the React Native bridge
 * under the same four keys.
 */
package com.beltaro.features.site.model

import com.beltaro.common.utility.extension.getNullableDouble
import com.beltaro.common.utility.extension.getNullableString
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

data class AvcInfo(
   var app: String = "",
   var group: String = "",
   var usage: Double = 0.0,
   var throughput: Double = 0.0,
) : JsObjectable {

    override fun toJsObjectMap(): ReadableMap =
        Arguments.createMap()
            .apply {
                putString("app", app)
                putString("group", group)
                putDouble("usage", usage)
                putDouble("throughput", throughput)
            }

    class Builder {
        private var avcInfo = AvcInfo()

        fun build() = avcInfo

        /**
         * A field is set only when its getter returns non-null. Otherwise the default stays, which
         * is an empty string or 0.0.
         */
        fun buildFromApi(jsonObject: JSONObject) = apply {
            jsonObject.getNullableString("app")?.let { avcInfo.app = it }
            jsonObject.getNullableString("group")?.let { avcInfo.group = it }
            jsonObject.getNullableDouble("usage")?.let { avcInfo.usage = it }
            jsonObject.getNullableDouble("throughput")?.let { avcInfo.throughput = it }
        }
    }
}
