/*
 * Models one configuration conflict between a site and its devices and converts it to a React
 * Native map. existConflict, conflictPattern and noRedundantConfigInDevices are recomputed from
 * configInSite and configInDevices on each read, so reassigning those vars changes every later
 * result.
 */
package com.beltaro.service.site.selneFen

import app.selnefen.ConflictGroup
import app.selnefen.ConflictPattern
import app.selnefen.ConflictType
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.dal.deviceDriver.driver.model.ConfigMatchable
import com.beltaro.dal.deviceDriver.driver.model.getArrayWithout
import com.beltaro.dal.deviceDriver.driver.model.getNoRedundantArray
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class ConfigConflict<T>(
        var conflictType: ConflictType,
        var configInSite: T?,
        var configInDevices: List<T>,
        var group: ConflictGroup
        ):
    JsObjectable where T : ConfigMatchable, T: JsObjectable {

    var solutionConfig: T? = null
    var isConflictResolved = false

    val existConflict : Boolean
        get() = hasConflict(configInSite,configInDevices)

    /**
     * A null site config is checked first, so it gives MissingFromSite even when the device list
     * is also empty.
     */
    val conflictPattern : ConflictPattern
        get() {
            return if (configInSite == null) {
                ConflictPattern.MissingFromSite
            } else if (configInDevices.isEmpty()) {
                ConflictPattern.MissingFromAllDevice
            } else {
                ConflictPattern.Mismatch
            }
        }

    /**
     * When a site config exists, getArrayWithout drops it from the getNoRedundantArray result;
     * otherwise that result is returned unchanged.
     */
    val noRedundantConfigInDevices : List<T>
    get() {
        val configInDevices = configInDevices.getNoRedundantArray()
        return configInSite?.let {
            configInDevices.getArrayWithout(it)
        }?: configInDevices
    }

    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()

        map.putString("conflictType", conflictType.rawValue)
        // Null configs are sent as empty maps, so the JS side always receives an object for these
        // keys.
        map.putMap("configInSite", configInSite?.toJsObjectMap() ?: Arguments.createMap())
        map.putArray("configInDevices", configInDevices.toReadableArray())
        map.putArray("noRedundantConfigInDevices", noRedundantConfigInDevices.toReadableArray())
        map.putString("conflictPattern", conflictPattern.rawValue)
        map.putString("group", group.value)
        map.putMap("solutionConfig", solutionConfig?.toJsObjectMap() ?: Arguments.createMap())
        map.putBoolean("isConflictResolved", isConflictResolved)

        return map
    }

    companion object {
        fun <T> hasConflict(configInSite: T?, configInDevices: List<T>): Boolean where T : ConfigMatchable, T: JsObjectable {

            // A missing site config is a conflict only when some device has a config; otherwise
            // there is a conflict exactly when matchWithAll over the devices is false.
            return if (configInSite == null) {
                configInDevices.isNotEmpty()

            } else !configInSite.matchWithAll(configInDevices)
        }
    }
}
