/*
 * Holds a neighbour seen near a rogue access point and exports it as a React Native map.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class RogueAPNeighbour : JsObjectable {
    var mac = ""
    var channel: Int = 0
    var ssid: String? = ""
    var radioType: String? = ""
    var address: String? = ""
    var name: String? = ""


    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("mac", mac)
            putString("ssid", ssid)
            putInt("channel", channel)
            putString("radioType", radioType)
            // A null address or name is sent as an empty string, whereas ssid and radioType are
            // passed through as they are.
            putString("address", address ?: "")
            putString("name", name ?: "")
        }
    }
}
