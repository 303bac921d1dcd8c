/*
 * Carries one neighbour entry (port, device name, pid, IP address) as a plain data class, copied
 * field by field into a React Native map for JS.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

data class CDPNeighbour(var portId: String = "", var portName: String = "", var deviceName: String = "", var pid: String = "", var ipAddress: String = "") : JsObjectable {
    override fun toJsObjectMap(): ReadableMap = Arguments.createMap().also {
        it.putString("portId", portId)
        it.putString("portName", portName)
        it.putString("deviceName", deviceName)
        it.putString("pid", pid)
        it.putString("ipAddress", ipAddress)
    }
}
