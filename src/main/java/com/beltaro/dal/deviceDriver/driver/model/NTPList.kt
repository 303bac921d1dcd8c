/*
 * Wraps a whole list of NTP entries so it can be matched against another list and sent to React
 * Native under the "ntpConfigs" key.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.features.device.model.JsObjectable
import com.beltaro.features.device.model.readableArray
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

// Model of a list of NTP servers.
class NTPList(var ntpServers: List<NTP>) : JsObjectable,
    ConfigMatchable {

    override val stringKeyForOrderList: String
        get(): String {
            // Reading this property always throws IllegalStateException, so callers must not ask
            // an NTPList for an ordering key.
            throw IllegalStateException("NTPList do not need stringKeyForOrderList")
        }

    override fun matchWith(another: Any): Boolean {
        if (another !is NTPList) {
            return false
        }
        // Order does not matter: lists of different sizes never match, and otherwise both lists
        // are sorted by ntpServer and compared pair by pair, so [b, a] matches [a, b].
        if (this.ntpServers.size != another.ntpServers.size) {
            return false
        } else {
            val currentNtpServers = ntpServers.sortedBy { it.ntpServer }
            val anotherNtpServers = another.ntpServers.sortedBy { it.ntpServer }
            for (i in currentNtpServers.indices) {
                if (!currentNtpServers[i].matchWith(anotherNtpServers[i])) {
                    return false
                }
            }
        }
        return true
    }

    override fun toJsObjectMap(): ReadableMap = Arguments.createMap().apply {
        putArray(
            NTP.RNParamKey,
            ntpServers.readableArray
        )
    }

}

fun <T : NTP> List<T>.toNTPList(): NTPList =
    NTPList(this)
