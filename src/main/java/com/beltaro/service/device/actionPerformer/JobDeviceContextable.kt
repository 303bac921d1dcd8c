/*
 * Fills a job action's device from the job context when none is set yet, by parsing JSON strings
 * stored there through Device.Builder. One path tries three keys in turn: one scoped to the action
 * name, one scoped to the step name, then the plain device key. The other path searches a stored
 * device list for the entry whose MAC matches the end of the action name. Both leave device
 * unchanged if it is already set, or if the action's step, job or context can't be reached.
 */
package com.beltaro.service.device.actionPerformer

import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import org.json.JSONException
import org.json.JSONObject

interface JobDeviceContextable {
  var device: Device?

  @Throws(JSONException::class)
  fun setDeviceFromActionOrStepOrRawKeyIfIsNil(jobStepAction: JobStepAction) {
    val jobContext = jobStepAction.jobStep?.get()?.job?.get()?.context ?: return
    val actionName = jobStepAction.name
    val stepName = jobStepAction.jobStep?.get()?.name
    val actionKey = ContextKey.combineActionKey(actionName, ContextKey.device)
    // Lookups run from most to least specific, and each later block runs only while device is
    // still null, so the first key that holds a value wins.
    if (device == null) {
      val stringDeviceInfo = jobContext.getRaw(actionKey)
      if (stringDeviceInfo != null) {
        // Malformed JSON throws JSONException out of the method and leaves device unset.
        val deviceInfo = JSONObject(stringDeviceInfo)
        device = Device.Builder().buildFromReadableMap(deviceInfo.toWritableMap()).build()
      }
    }
    if (device == null && stepName != null) {
      val stepKey = ContextKey.combineActionKey(stepName, ContextKey.device)
      val stringDeviceInfo = jobContext.getRaw(stepKey)
      if (stringDeviceInfo != null) {
        val deviceInfo = JSONObject(stringDeviceInfo)
        device = Device.Builder().buildFromReadableMap(deviceInfo.toWritableMap()).build()
      }
    }
    if (device == null) {
      val deviceKey = ContextKey.device
      val stringDeviceInfo = jobContext.getRaw(deviceKey)
      if (stringDeviceInfo != null) {
        val deviceInfo = JSONObject(stringDeviceInfo)
        device = Device.Builder().buildFromReadableMap(deviceInfo.toWritableMap()).build()
      }
    }
  }

  @Throws(JSONException::class)
  fun setDeviceFromActionWithDeviceListKeyIfIsNil(jobStepAction: JobStepAction) {
    val jobContext = jobStepAction.jobStep?.get()?.job?.get()?.context ?: return
    // The MAC is taken as the last underscore-separated part of the action name, so "add_x1" gives
    // "x1"; a name with no underscore gives the whole name.
    val mac =
      jobStepAction.name.split("_").last()
    if (device == null) {
      val stringData = jobContext.getRaw(ContextKey.deviceList)
      if (stringData != null) {
        val json = stringData.toJSONObject()
        if (json != null) {
          // A null result from toJSONObject skips the search silently, but a missing "devices"
          // array throws JSONException.
          val devicesJson = json.getJSONArray("devices")
          for (i in 0 until devicesJson.length()) {
            // A list entry that is not a JSON object fails this cast with ClassCastException, not
            // JSONException.
            val deviceJson = devicesJson.get(i) as JSONObject
            val d = Device.Builder().buildFromReadableMap(deviceJson.toWritableMap()).build()
            // The first device whose macAddress equals the suffix exactly is kept; if nothing
            // matches, device stays null.
            if (d.macAddress == mac) {
              device = d
              return
            }
          }
        }
      }
    }
  }
}
