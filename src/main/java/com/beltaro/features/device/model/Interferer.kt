/*
 * Plain holder for one interferer reading, with every field defaulting to empty or zero, converted
 * field by field into a React Native map under keys named like its properties.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class Interferer : JsObjectable {
    var mac: String = ""
    var apName: String = ""
    var slotID: Int = 0
    var affectedChannel: String = ""
    var intfName: String = ""
    var time: String = ""

    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("mac", mac)
            putString("apName", apName)
            putInt("slotID", slotID)
            putString("affectedChannel", affectedChannel)
            putString("intfName", intfName)
            putString("time", time)
        }
    }
}
