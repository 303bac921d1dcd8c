/*
 * Holds one interfering device's MAC, name and channel, and exports them to React Native as a map
 * under those same key names.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class DeviceInterferer : JsObjectable {
    var mac : String = ""
    var name : String = ""
    var channel : Int = 0

    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("mac", mac)
            putString("name", name)
            putInt("channel", channel)
        }
    }
}
