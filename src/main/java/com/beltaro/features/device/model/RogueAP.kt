/*
 * Describes a detected rogue access point with mutable defaults and converts it into a React
 * Native map for the JavaScript side.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class RogueAP : JsObjectable {
    var mac = ""
    var channel: Int = 0
    var ssid = ""
    var radioType = ""
    /**
     * Starts as unclassified, which matches the raw value of RogueAPType.UNCLASSIFIED.
     */
    var apClass = "unclassified"
    var state = ""
    var numClients = 0
    var numRadios = 0

    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("mac", mac)
            putString("ssid", ssid)
            putInt("channel", channel)
            putString("radioType", radioType)
            putInt("numRadios", numRadios)
            putInt("numClients", numClients)
            putString("apClass", apClass)
            putString("state", state)
        }
    }
}
