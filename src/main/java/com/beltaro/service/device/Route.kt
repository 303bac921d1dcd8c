/*
 * Holds one traceroute hop and turns it into a map for the JavaScript bridge.
 */
package com.beltaro.service.device

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

open class Route(
    var ipAddress: String = "",
    var rawAddress: String = "",
    var hop: Int = 0,
    var duration: String = ""
) : JsObjectable {
    /**
     * rawAddress is not written to the map, so only ipAddress, duration and hop reach JavaScript.
     */
    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()
        map.putString("ipAddress", this.ipAddress)
        map.putString("duration", this.duration)
        map.putInt("hop", this.hop)
        return map
    }
}
