/*
 * Data class for one LLDP neighbour entry with empty-string defaults, so equality and copy come
 * from the data class; toJsObjectMap writes all five fields under their property names.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

data class LLDPNeighbour(
    var portId: String = "",
    var portName: String = "",
    var macAddress: String = "",
    var deviceName: String = "",
    var deviceDesc: String = ""
) : JsObjectable {
    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            putString("portId", portId)
            putString("portName", portName)
            putString("macAddress", macAddress)
            putString("deviceName", deviceName)
            putString("deviceDesc", deviceDesc)
        }
    }
}
