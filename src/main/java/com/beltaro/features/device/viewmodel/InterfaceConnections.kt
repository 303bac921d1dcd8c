/*
 * Holds total and connected port counts as strings, defaulting to "0", and turns them into a React
 * Native bridge map whose keys come from the private enum.
 */
package com.beltaro.features.device.viewmodel

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

data class InterfaceConnections(
    var totalGiCount: String = "0",
    var connectedGiCount: String = "0"
) : JsObjectable {

    /**
     * Keeps the bridge key names apart from the property names: totalGiCount goes out as
     * "totalPorts".
     */
    private enum class PortKey(private val label: String) {
        TotalPorts("totalPorts"),
        ConnectedPorts("connectedPorts");

        fun getKey(): String = label
    }

    override fun toJsObjectMap(): ReadableMap {
        // Builds a new map on each call, reading the counts as they stand at that moment.
        return Arguments.createMap().apply {
            putString(PortKey.TotalPorts.getKey(), totalGiCount)
            putString(PortKey.ConnectedPorts.getKey(), connectedGiCount)
        }
    }
}
