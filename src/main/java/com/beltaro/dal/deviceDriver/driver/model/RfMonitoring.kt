/*
 * Wraps one RF monitoring flag and compares it with another config value. It also exports the flag
 * to a JS map under "isRfMonitoringEnabled".
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class RfMonitoring(var isRfMonitoringEnabled: Boolean) : JsObjectable, ConfigMatchable {

    /**
     * Any access throws, so code that builds ordered lists by this key must not be given an
     * `RfMonitoring`.
     */
    override val stringKeyForOrderList: String
        get(){
            throw IllegalStateException("RfMonitoring does not need stringKeyForOrderList")
        }

    /**
     * The values match only when the other object is also an `RfMonitoring` with the same flag
     * value.
     */
    override fun matchWith(another: Any): Boolean {
        return another is RfMonitoring && this.isRfMonitoringEnabled == another.isRfMonitoringEnabled
    }

    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()
        map.putBoolean("isRfMonitoringEnabled", isRfMonitoringEnabled)
        return map
    }
}
