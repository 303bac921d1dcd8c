/*
 * Realm-stored record of a notification state for a site or a single device. Its id is derived
 * from siteId, deviceId and stateType, and it is converted to a React Native map for the
 * JavaScript side.
 */
package com.beltaro.common.notification

import app.session.DeviceRepository
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Class CBDNotificationState  use this class to track any state related information, usually unique to device
 *
 */

open class CBDNotificationState(
    @PrimaryKey var id: String = "", // keep in mind this is siteId_deviceId_stateType or just siteId_stateType
    var siteId: String = "",
    var deviceId: String = "",
    var level: Int = 0,
    var createdDate: String = Date().time.toString(),
    var modifiedDate: String = Date().time.toString(),
    var stateType: String = "",
    var stateValue: String = "",
    var isPending: Boolean = true
) : RealmObject(), JsObjectable {

 /**
  * Overwrites any id passed in: siteId "s1", deviceId "d7" and stateType "fw" give "s1_d7_fw",
  * while an empty deviceId gives "s1_fw".
  */
 init {
  this.id =  if (deviceId.isNotEmpty()) "${siteId}_${deviceId}_${stateType}" else "${siteId}_${stateType}"
 }

    /**
     * Maps severity to level, notificationType to stateType and eventData to stateValue; both
     * dates default to the creation time in epoch milliseconds as text.
     */
    constructor(siteId: String, deviceId: String, severity: Int, notificationType: String, eventData: String) :
        this(siteId = siteId, deviceId = deviceId, level = severity, stateType = notificationType, stateValue = eventData)

    override fun toJsObjectMap(): ReadableMap {
        val map = Arguments.createMap()
        map.putString("id", id)
        map.putString("siteId", siteId)
        // deviceName is the hostname, or the deviceId when the hostname is empty; if the device is
        // not found, the key is left out.
        val deviceName =  DeviceRepository().findDevice(deviceId)
        deviceName?.let { device ->
            if (device.hostname.isEmpty()){
                map.putString("deviceName", deviceId)
            } else {
                map.putString("deviceName", device.hostname)
            }
        }
        map.putString("deviceId", deviceId)
        map.putInt("level", level)
        map.putString("createdDate", createdDate)
        map.putString("modifiedDate", modifiedDate)
        map.putString("stateType", stateType)
        map.putString("stateValue", stateValue)
        map.putBoolean("isPending", isPending)
        return map
    }
}
