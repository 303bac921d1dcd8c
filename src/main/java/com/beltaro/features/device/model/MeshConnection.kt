/*
 * One mesh link, naming the connected device's MAC and the radio used, built from JSON with Gson
 * and sent to React Native as a two-field map.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken

class MeshConnection : JsObjectable {
    var connectedDeviceMac: String = ""
    var connectedViaRadio: String = ""

    companion object {
        fun buildFrom(json: String): MeshConnection {
            // The class has a no-arg constructor, so fields absent from the JSON keep their empty
            // defaults.
            return GsonUtils.getDefaultGson().fromJson<MeshConnection>(json, object : TypeToken<MeshConnection>() {}.type)
        }
    }

    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("connectedDeviceMac", connectedDeviceMac)
            putString("connectedViaRadio", connectedViaRadio)
        }
    }
}
