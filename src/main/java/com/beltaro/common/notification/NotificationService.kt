/*
 * A React Native bridge module that exposes notification records to JavaScript. Each exported
 * method passes its arguments to a lazily created CBDNotificationManager and settles the caller's
 * Promise from the Result the manager hands to its callback: Success resolves and Failure rejects
 * with the failure error. List results are converted with toReadableArray. Severity counts go
 * through a private helper that turns them into a map of named counts. Updates first build a
 * filter from the incoming record and only then overwrite the matched record's fields.
 */
package com.beltaro.common.notification

import app.notification.NotificationType
import app.notification.Severity
import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.common.utility.extension.toReadableArray
import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.gson.reflect.TypeToken

class NotificationService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
   /**
    * The manager is created on the first call that touches it, then shared by every method of this
    * module instance.
    */
   val notificationManager by lazy { CBDNotificationManager() }

   @ReactMethod
   fun remove(siteId: String, deviceId: String, type: String, promise: Promise) {
      // The type argument is filed under the stateType key, the same key that update uses when it
      // builds its filter.
      val map = hashMapOf<String, Any>("siteId" to siteId, "deviceId" to deviceId, "stateType" to type)
      notificationManager.deleteWhere(map) {
         when (it) {
            is Result.Success -> { it.successValue; promise.resolve(true) }
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun removeById(id: String, promise: Promise) {
      // Matches on the record id alone, unlike remove by site, device and type.
      val map = hashMapOf<String, Any>("id" to id)
      notificationManager.deleteWhere(map) {
         when (it) {
            is Result.Success -> { it.successValue; promise.resolve(true) }
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   /**
    * Writes one int entry for each Severity present in the input. A severity missing from the
    * input produces no key, so JavaScript sees undefined rather than 0. For example, {WARNING=2,
    * ERROR=1} becomes {warningCount: 2, errorCount: 1}. Any Severity other than the four named
    * here is skipped by the else branch.
    */
   private fun generateCountListJsMapFromStateLevelMap(stateLevelMap: Map<Severity, Int>): ReadableMap
   {
      val map: WritableMap = Arguments.createMap()
      stateLevelMap.forEach { entry ->
         val count = entry.value
         when (entry.key) {
            Severity.INFO -> map.putInt("infoCount", count)
            Severity.WARNING -> map.putInt("warningCount", count)
            Severity.ERROR -> map.putInt("errorCount", count)
            Severity.VERBOSE -> map.putInt("verboseCount", count)
            else -> Unit // do nothing
         }
      }
      return map
   }

   @ReactMethod
   fun cleanDeviceNotification(deviceId: String, promise: Promise)
   {
      // Unlike remove and removeById, which always resolve true, this resolves with whatever value
      // deleteForDevice reports.
      notificationManager.deleteForDevice(deviceId) {
         when (it) {
            is Result.Success -> promise.resolve(it.successValue)
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun getAllNotificationsBySiteId(siteId: String, promise: Promise) {
      notificationManager.getNotificationStates(siteId) {
         when (it) {
            is Result.Success -> promise.resolve(it.successValue.toReadableArray())
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun getCountPerLevelForDevice(deviceId: String, isPending: Boolean,promise: Promise) {
      notificationManager.getDeviceLevelCounts(deviceId, isPending) {
         when (it) {
            is Result.Success -> promise.resolve(generateCountListJsMapFromStateLevelMap(it.successValue))
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun getCountPerLevelForSite(siteId: String, isIncludeDevices: Boolean, isPending: Boolean, promise: Promise) {
      notificationManager.getSiteLevelCounts(siteId, isIncludeDevices, isPending) {
         when (it) {
            is Result.Success -> promise.resolve(generateCountListJsMapFromStateLevelMap(it.successValue))
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun getLatestFirmwareVersionFromNotification(siteId: String, macAddress: String, promise: Promise) {
      // The MAC address goes in the same argument slot where getNotificationState below passes a
      // device id, and the type is fixed to NewFirmwareVersionAvailable.
      notificationManager.getNotificationState(siteId, macAddress,  NotificationType.NewFirmwareVersionAvailable ) {
         when (it) {
            is Result.Success -> {
               // With no stored state, the let block is skipped and the run branch resolves null.
               it.successValue?.let { state ->
                  val gson = GsonUtils.defaultGson
                  val stateValue = state.stateValue
                  // A state value that is not valid JSON yields no version
                  val versionMap: Map<String, String>? = try {
                     // The state value is read as a JSON object of string values. For example,
                     // {"latestVersion":"a"} resolves "a". An object without that key resolves
                     // null.
                     gson.fromJson<Map<String, String>?>(stateValue, object : TypeToken<Map<String, String>>() {}.type)
                  } catch (e: Exception) {
                     null
                  }
                  promise.resolve(versionMap?.get("latestVersion"))
               } ?: run {
                  promise.resolve(null)
               }
            }
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun getListByDeviceId(deviceId: String, isPending: Boolean, promise: Promise) {
      notificationManager.getDeviceNotifications(deviceId, isPending) {
         when (it) {
            is Result.Success -> promise.resolve(it.successValue.toReadableArray())
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun getListBySiteId(siteId: String, isIncludeDevices: Boolean, isPending: Boolean,promise: Promise) {
      notificationManager.getSiteNotifications(siteId, isIncludeDevices, isPending) {
         when (it) {
            is Result.Success -> promise.resolve(it.successValue.toReadableArray())
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   /**
    * The module is registered under this name, and JavaScript looks it up by it.
    */
   override fun getName(): String = "NotificationService"

   @ReactMethod
   fun getNotificationState(siteId: String, deviceId: String, type: String, promise: Promise) {
      // Falls back to DeviceReachability when no type matches the raw value
      var notificationType: NotificationType = NotificationType.DeviceReachability
      // Scans every NotificationType in declaration order and compares rawValue exactly. The first
      // match wins.
      for (candidate in NotificationType.values()) {
         if (candidate.rawValue == type){
            notificationType = candidate
            break
         }
      }

      notificationManager.getNotificationState(siteId, deviceId, notificationType) {
         when (it) {
            is Result.Success -> {
               // A missing record resolves null directly, so resolveValid only ever receives a
               // non-null state.
               if (it.successValue == null)
                  promise.resolve(null)
               else
                  promise.resolveValid(it.successValue!!)
            }
            is Result.Failure -> promise.reject(it.failureError)
         }
      }
   }

   @ReactMethod
   fun update(notificationMap: ReadableMap, promise: Promise) {
      val stateType = notificationMap.getString("stateType")
      val siteId = notificationMap.getString("siteId")
      val deviceId = notificationMap.getString("deviceId")
      val map = hashMapOf<String, Any>()
      // Null or empty fields are left out of the filter, so they do not narrow the match. A record
      // with only deviceId set filters on deviceId alone.
      if (!siteId.isNullOrEmpty()) map["siteId"] = siteId
      if (!deviceId.isNullOrEmpty()) map["deviceId"] = deviceId
      if (!stateType.isNullOrEmpty()) map["stateType"] = stateType

      // With no usable key, the call rejects as record-not-found instead of running an update with
      // an empty filter.
      if (map.isEmpty()) {
         promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
         return
      }

      // The update lambda overwrites level, modifiedDate, isPending and stateValue on each record
      // the manager passes in. It ignores the lambda's second argument. A null modifiedDate
      // becomes "0.0" and a null stateValue becomes an empty string.
      notificationManager.updateWhere(
         params = map,
         update = { existNotification, _ ->
            existNotification.level = notificationMap.getInt("level")
            existNotification.modifiedDate = notificationMap.getString("modifiedDate") ?: "0.0"
            existNotification.isPending = notificationMap.getBoolean("isPending")
            existNotification.stateValue = notificationMap.getString("stateValue") ?: ""
         },
         completion = {
            when (it) {
               is Result.Success -> { it.successValue; promise.resolve(true) }
               is Result.Failure -> promise.reject(it.failureError)
            }
         }
      )
   }
}
