/*
 * Holds an access point's descriptive fields as strings and copies them into a React Native bridge
 * map, under keys equal to the property names. Every field defaults to an empty string, so an
 * unset field is sent as "" rather than left out.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

class APGeneralInfo : JsObjectable {

  var name: String = ""
  var macAddress: String = ""
  var ipAddress: String = ""
  var apStatus: String = ""
  var model: String = ""
  var serialNumber: String = ""
  var upTime: String = ""
  var cdp: String = ""
  var lldp: String = ""

  /**
   * Inside apply, plain this is the new map, so the properties are reached through
   * this@APGeneralInfo.
   */
  override fun toJsObjectMap(): ReadableMap = Arguments.createMap().apply {
    this.putString("name", this@APGeneralInfo.name)
    this.putString("macAddress", this@APGeneralInfo.macAddress)
    this.putString("ipAddress", this@APGeneralInfo.ipAddress)
    this.putString("apStatus", this@APGeneralInfo.apStatus)
    this.putString("model", this@APGeneralInfo.model)
    this.putString("serialNumber", this@APGeneralInfo.serialNumber)
    this.putString("upTime", this@APGeneralInfo.upTime)
    this.putString("cdp", this@APGeneralInfo.cdp)
    this.putString("lldp", this@APGeneralInfo.lldp)
  }
}
