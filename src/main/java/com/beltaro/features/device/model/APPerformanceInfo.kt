/*
 * Carries per-radio performance figures for an access point. They are parsed from JSON with the
 * shared Gson instance and written to a React Native bridge map for the JavaScript side.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken

class APPerformanceInfo : JsObjectable {

  var interference: Int = 0
  var numClients: Int = 0
  var radioType: String = ""
  var channel: String = ""
  var dataUsage: String = ""

  companion object {

    fun buildFrom(json: String): APPerformanceInfo = GsonUtils.defaultGson.fromJson(json, object : TypeToken<APPerformanceInfo>() {}.type)

    /**
     * This reads a JSON array into a list. The TypeToken keeps the element type, which a plain
     * List class literal would lose to erasure.
     */
    fun buildListFrom(json: String) = GsonUtils.defaultGson.fromJson<List<APPerformanceInfo>>(json, object : TypeToken<List<APPerformanceInfo>>() {}.type)
  }

  override fun toJsObjectMap(): ReadableMap = Arguments.createMap().apply {
    this.putString("radioType", this@APPerformanceInfo.radioType)
    this.putString("channel", this@APPerformanceInfo.channel)
    // numClients and interference go out as ints; the other three fields go out as strings.
    this.putInt("numClients", this@APPerformanceInfo.numClients)
    this.putString("dataUsage", this@APPerformanceInfo.dataUsage)
    this.putInt("interference", this@APPerformanceInfo.interference)
  }
}
