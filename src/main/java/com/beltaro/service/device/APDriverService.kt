/*
 * Extension functions on DeviceServices that read and change access-point state through a
 * per-device driver. Each call first resolves a driver, either from the Device, from its MAC, or
 * from its MAC and site, and reports DriverNotFound at once when none exists. Otherwise it builds
 * a path from an ApiPath entry, often with a mac query, and for writes serialises a JSON body with
 * the default Gson. Reads go through readAsync or readAsyncWithCache, whose success value carries
 * the payload in data; changes go through writeAsync or writeAsyncWithCache with an EditOperation,
 * and actions go through operationAsync. Some calls build on others: the whitelist list walk calls
 * the single whitelist add, which calls the filter add, and radius create, update and delete share
 * buildRadiusPayload.
 */
package com.beltaro.service.device

import app.device.ApiPath
import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.CredentialType
import app.result.Result
import com.beltaro.common.utility.extension.getNullableBoolean
import com.beltaro.common.utility.extension.toJSONArray
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toJSONObjectList
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.model.Radius
import com.beltaro.dal.deviceDriver.driver.model.RadiusList
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.APGeneralInfo
import com.beltaro.features.device.model.APPerformanceInfo
import com.beltaro.features.device.model.ApRadio
import com.beltaro.features.device.model.ApToolAction
import com.beltaro.features.device.model.Client
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceInterferer
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.features.device.model.Interferer
import com.beltaro.features.device.model.MacFilterData
import com.beltaro.features.device.model.MacFilterType
import com.beltaro.features.device.model.MeshConnection
import com.beltaro.features.device.model.RogueAP
import com.beltaro.features.device.model.RogueAPNeighbour
import com.beltaro.features.device.model.RogueAPType
import com.beltaro.features.device.model.TopApplication
import com.beltaro.features.site.model.AvcInfo
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger
import params.convert
import params.merge

/**
 * Adds every address in macAddressList to the AP's whitelist, one request at a time. Completion
 * fires exactly once, after the last add or after the first failure.
 */
fun DeviceServices.addMacAddressListToWhiteList(
  apDevice: Device,
  macAddressList: List<String>,
  completion: (Result<String, Exception>) -> Unit,
) {
  // The walk starts at index 0. An empty list completes at once with the "finished" success string
  // and sends no requests.
  this.addMacAddressListFrom(apDevice, macAddressList, 0, completion)
}

// Adds the addresses one after another, stopping at the first failure.
private fun DeviceServices.addMacAddressListFrom(
  device: Device,
  list: List<String>,
  index: Int,
  completion: (Result<String, Exception>) -> Unit,
) {
  // Recursion ends when index reaches the list size. Example: with three addresses, index runs 0,
  // 1 and 2, and the call at 3 reports success. If the add at index 1 fails, the address at index
  // 0 stays added, the one at index 2 is never sent, and the caller gets that failure.
  if (index < list.count()) {
    // Each address goes in with an empty description. The next index is only requested from inside
    // this callback, so requests never overlap.
    this.addMacAddressToWhiteList(device, list[index], "") { result ->
      if (result is Result.Success) {
        this.addMacAddressListFrom(device, list, index + 1, completion)
      } else {
        // Success and Failure are the only branches every when in this file handles, so any
        // non-Success result is cast to Failure to forward its error unchanged.
        completion(Result.failure((result as Result.Failure).failureError))
      }
    }
  } else {
    completion(Result.success("addMacAddressListToWhiteList finished"))
  }
}

/**
 * Sends one MAC filter entry to the AP and passes the driver's raw response string back on
 * success.
 */
fun DeviceServices.addMacAddressToMacFilterList(
  apDevice: Device,
  macFilterData: MacFilterData,
  completion: (Result<String, Exception>) -> Unit,
) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // isOldFirmware is false when the device has no firmwareVersion. The entry's own apParams are
  // merged into this map afterwards, so the body carries both.
  val param = mutableMapOf<String, Any>(
    "isOldFirmware" to (apDevice.firmwareVersion?.isOldApFirmware() ?: false)
  )
  param.merge(macFilterData.apParams)
  // The create-or-delete choice travels in the action query parameter, while the edit operation
  // stays REPLACE. removeMacAddressFromMacFilterList uses the same path with action=delete.
  val action = "create"
  // The mac query holds the AP's own address, not the address being filtered.
  val path = "${ApiPath.CFG_MAC_FILTER.accessPath}?action=$action&mac=${apDevice.macAddress}"
  // Serialises the parameters with the default Gson. A ReadableMap would first be turned into a
  // HashMap; a plain Kotlin map is serialised directly.
  val body = if (param is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(param.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(param)
  }
  driver.writeAsync(
    path,
    body,
    EditOperation.REPLACE,
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "addMacAddressToMacFilterList success with response ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "addMacAddressToMacFilterList failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Wraps one address and description in a MacFilterData marked WhiteList, then hands it to
 * addMacAddressToMacFilterList. Results and errors pass through unchanged.
 */
fun DeviceServices.addMacAddressToWhiteList(
  apDevice: Device,
  macAddress: String,
  desc: String,
  completion: (Result<String, Exception>) -> Unit,
) {
  val data = MacFilterData()
  data.macAddress = macAddress
  data.desc = desc
  data.setFilterType(MacFilterType.WhiteList)
  this.addMacAddressToMacFilterList(apDevice, data, completion)
}

/**
 * Reads the mesh image sync state and reports whether the isMeshImageComplete flag is set.
 */
fun DeviceServices.checkMeshSyncStatus(apDevice: Device, completion: (Result<Boolean, Exception>) -> Unit) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsync(
    ApiPath.STATE_MESH_IMAGE_SYNC.accessPath,
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "checkMeshSyncStatus success with response ${result.successValue}"
        )
        // A successful read can still fail here. If the body does not become a JSON object, or the
        // flag is missing or null, the caller gets SerializationFailed instead of a Boolean.
        val jsonObject = result.successValue.toJSONObject()
        val isMeshImageComplete = jsonObject?.getNullableBoolean("isMeshImageComplete")
        if (isMeshImageComplete != null) {
          completion(Result.success(isMeshImageComplete))
        } else {
          completion(Result.failure(DeviceDriverError.SerializationFailed.exception))
        }
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName, "checkMeshSyncStatus failed with error ${result.failureError}")
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Creates a RADIUS entry on the AP. The driver is found by MAC, and the body comes from
 * buildRadiusPayload.
 */
fun DeviceServices.createAPRadiusConfig(
  device: Device,
  isAuthRadius: Boolean,
  radius: ReadableMap,
  completion: (Result<String, Exception>) -> Unit,
) {
  val driver = this.getDriverByMac(device.macAddress)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val body = buildRadiusPayload(device, isAuthRadius, radius)
  // Create, delete and update all send the same payload shape to CFG_RADIUS and differ only in the
  // EditOperation: CREATE here, DELETE in deleteAPRadiusConfig and REPLACE in
  // updateAPRadiusConfig.
  driver.writeAsync(
    path = ApiPath.CFG_RADIUS.accessPath,
    data = body,
    operation = EditOperation.CREATE,
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "createAPRadiusConfig resp is ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logWarning(
          DeviceServices::class.java.simpleName,
          "createAPRadiusConfig error is ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Removes a RADIUS entry. The JSON sent is the same as for create; only the DELETE operation
 * differs.
 */
fun DeviceServices.deleteAPRadiusConfig(
  device: Device,
  isAuthRadius: Boolean,
  radius: ReadableMap,
  completion: (Result<String, Exception>) -> Unit,
) {
  val driver = this.getDriverByMac(device.macAddress)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val body = buildRadiusPayload(device, isAuthRadius, radius)
  driver.writeAsync(
    path = ApiPath.CFG_RADIUS.accessPath,
    data = body,
    operation = EditOperation.DELETE,
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "deleteAPRadiusConfig resp is ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logWarning(
          DeviceServices::class.java.simpleName,
          "deleteAPRadiusConfig error is ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Triggers a factory reset through the operation endpoint. The completion is optional; when it is
 * null, the request is still sent and its result is dropped.
 */
fun DeviceServices.factoryResetAp(device: Device, completion: ((Result<String, Exception>) -> Unit)?) {
  val driver = this.getDriverByMac(device.macAddress)
  if (driver == null) {
    completion?.invoke(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // isResetAll is always sent as true, and isOldFirmware falls back to false when the firmware
  // version is unknown.
  val params = mapOf(
    "isOldFirmware" to (device.firmwareVersion?.isOldApFirmware() ?: false),
    "isResetAll" to true
  )
  val body = if (params is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(params.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(params)
  }
  // The AP's MAC goes into the query string, as given and not uppercased, next to the JSON body.
  driver.operationAsync(
    path = ApiPath.OP_FACTORY_RESET.accessPath + "?mac=${device.macAddress}",
    data = body
  ) { result ->
    when (result) {
      is Result.Success -> completion?.invoke(Result.success(result.successValue))
      is Result.Failure -> completion?.invoke(Result.failure(result.failureError))
    }
  }
}

/**
 * Builds the JSON body shared by the three RADIUS writes. The JS map becomes a HashMap and is
 * passed through convert. Radius.Builder reads it using the auth flag, and the built Radius is
 * turned into its driver map.
 */
fun buildRadiusPayload(device: Device, isAuthRadius: Boolean, radius: ReadableMap): String {
  val radiusData = Radius.Builder().buildFromJS(
    radius.toHashMap().convert(),
    isAuthRadius
  ).build().toDriverObjectMap().toHashMap()

  // radiusData always holds exactly one entry, and Gson writes the one-element array as a JSON
  // array. isAuthRadius is sent both to the builder and as a top-level field.
  val payload = mutableMapOf<String, Any>(
    "isOldFirmware" to (device.firmwareVersion?.isOldApFirmware() ?: false),
    "isAuthRadius" to isAuthRadius,
    "radiusData" to arrayOf(radiusData)
  )
  return if (payload is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(payload.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(payload)
  }
}

/**
 * Reads the credential expiry state and returns the response text unparsed. Callers must parse it
 * themselves.
 */
fun DeviceServices.getAPCredentialExpiryConfig(
  macAddress: String,
  completion: (Result<String, Exception>) -> Unit,
) {
  val driver = this.getDriverByMac(macAddress)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // The second argument is passed as null, so no filter goes with this read.
  driver.readAsync(
    ApiPath.STATE_AP_CREDENTIAL_EXPIRY.accessPath,
    null,
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "ap credential resp = ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logWarning(
          DeviceServices::class.java.simpleName,
          "getAPCredentialExpiryConfig error is ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Fetches general AP info. When isCached is true the driver may answer from its cache, keyed by
 * the device MAC.
 */
fun DeviceServices.getAPGeneralInfo(
  device: Device,
  isCached: Boolean,
  completion: (Result<APGeneralInfo, Exception>) -> Unit,
) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val mac = device.macAddress
  // The cache key uses the MAC as stored, while the query uses its uppercase form.
  driver.readAsyncWithCache(
    macAddress = device.macAddress,
    path = "${ApiPath.STATE_AP_GENERAL.accessPath}?mac=${mac.uppercase()}",
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        // Gson parsing runs outside any try. Malformed JSON throws from this callback, so it is
        // not turned into a Failure for the caller.
        val response = GsonUtils.getDefaultGson().fromJson(result.successValue.data, APGeneralInfo::class.java)
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getAPGeneralInfo isCached: $isCached response is ${result.successValue.data}"
        )
        completion(Result.success(response))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName, "getAPGeneralInfo failed with error ${result.failureError}")
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Reads all RADIUS configuration and builds a RadiusList from the API's JSON object.
 */
fun DeviceServices.getAPRadiusConfig(
  macAddress: String,
  completion: (Result<RadiusList, Exception>) -> Unit,
) {
  val driver = this.getDriverByMac(macAddress)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsync(
    ApiPath.CFG_RADIUS.accessPath,
    null,
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getAPRadiusConfig resp is ${result.successValue}"
        )
        // If the response is not a JSON object, radiusList stays null. That case ends below as a
        // success with an empty RadiusList, not as a failure.
        val radiusList = result.successValue.toJSONObject()?.let {
          RadiusList.Builder().buildFromApi(it).build()
        }
        // This serialised copy is only used in the debug log that follows.
        val radiusListString = radiusList?.let {
          val value: Any = it
          if (value is ReadableMap) {
            GsonUtils.getDefaultGson().toJson(value.toHashMap())
          } else {
            GsonUtils.getDefaultGson().toJson(value)
          }
        }
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "radiusList=$radiusListString"
        )
        if (radiusList != null) {
          completion(Result.success(radiusList))
        } else {
          completion(Result.success(RadiusList()))
        }
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logWarning(
          DeviceServices::class.java.simpleName,
          "getAPRadiusConfig error is ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Reads performance data for one AP and turns the raw response into a list with
 * APPerformanceInfo.buildListFrom.
 */
fun DeviceServices.getAPViewPerformance(apDevice: Device, completion: (Result<List<APPerformanceInfo>, Exception>) -> Unit) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // The AP's MAC goes in as the read filter, not as a query parameter.
  driver.readAsync(
    path = ApiPath.STATE_AP_PERFORMANCE.accessPath,
    filter = apDevice.macAddress
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getAPViewPerformance success with resp ${result.successValue}"
        )
        completion(Result.success(APPerformanceInfo.buildListFrom(result.successValue)))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getAPViewPerformance failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Fetches the AP's WLAN radio data and turns it into ApRadio entries with generateApRadioData.
 * isCached may let the driver answer from its cache.
 */
fun DeviceServices.getAPWLanRadios(
  apDevice: Device,
  isCached: Boolean,
  completion: (Result<List<ApRadio>, Exception>) -> Unit,
) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val macAddress = apDevice.macAddress
  // Unlike the general-info and interferer calls, the MAC is put into the query as stored, without
  // uppercasing.
  driver.readAsyncWithCache(
    macAddress = macAddress,
    path = "${ApiPath.STATE_AP_WLAN_RADIO.accessPath}?mac=$macAddress",
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        val array = ApRadio.generateApRadioData(result.successValue.data)
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getAPWLanRadios isCached: $isCached response: ${result.successValue.data}"
        )
        completion(Result.success(array))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getAPWLanRadios network api failed with error: ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Reads the rogue detection setting for all APs and returns it as a map of key to on/off.
 */
fun DeviceServices.getAllApRogueDetection(
  deviceMac: String,
  completion: (Result<Map<String, Boolean>, Exception>) -> Unit,
) {
  val driver = this.getDriverByMac(deviceMac)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsync(
    ApiPath.CFG_SYS_ALL_ROGUE_DETECTION.accessPath,
    null,
  ) { result ->
    when (result) {
      is Result.Success -> {
        val resp = result.successValue
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getAllApRogueDetection succeed with resp: $resp"
        )
        val gson = GsonUtils.getDefaultGson()
        // An entry counts as enabled when its value is 1.
        val map = try {
          // Example: {"a":1,"b":0,"c":2} becomes a to true, b to false and c to false. Any parse
          // exception becomes null here. A null result, including one returned by Gson itself, is
          // reported below as SerializationFailed.
          gson.fromJson<Map<String, Int>>(resp, object : TypeToken<Map<String, Int>>() {}.type)
        } catch (e: Exception) {
          null
        }?.mapValues { (it.value == 1) }
        if (map != null) {
          completion(Result.success(map))
        } else {
          completion(Result.failure(DeviceDriverError.SerializationFailed.exception))
        }
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getAllApRogueDetection failed with error: ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Lists all known applications. The response must be a top-level JSON array of AvcInfo objects.
 */
fun DeviceServices.getAllApplication(device: Device, completion: (Result<List<AvcInfo>, Exception>) -> Unit) {
  val driver = this.getDriverByMac(device.macAddress)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsync(
    path = ApiPath.STATE_ALL_APPLICATION.accessPath
  ) { resp ->
    when (resp) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getAllApplication response: ${resp.successValue}"
        )
        // The parse is not guarded, so a malformed body throws from inside the callback instead of
        // reaching the Failure branch.
        val data = GsonUtils.getDefaultGson().fromJson(resp.successValue, Array<AvcInfo>::class.java).toList()
        completion(Result.success(data))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getAllApplication failed with error ${resp.failureError}"
        )
        completion(Result.failure(resp.failureError))
      }
    }
  }
}
/**
 * Fetches details for one client of the AP. The query holds the client's MAC, while the cache key
 * is the AP's MAC.
 */
fun DeviceServices.getClientDetail(
  apDevice: Device,
  clientMac: String,
  isCached: Boolean,
  completion: (Result<Client, Exception>) -> Unit,
) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsyncWithCache(
    macAddress = apDevice.macAddress,
    path = "${ApiPath.STATE_CLIENT_DETAIL.accessPath}?mac=$clientMac",
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        // Client.buildFromClientDetailApi turns the raw data string into one Client.
        val data = Client.buildFromClientDetailApi(result.successValue.data)
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getClientDetail cached: $isCached response ${result.successValue.data}"
        )
        completion(Result.success(data))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getClientDetail failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Lists clients through the AP's driver. isForSite controls whether the request is narrowed by the
 * AP's hostname.
 */
fun DeviceServices.getClientList(
  apDevice: Device,
  isForSite: Boolean,
  isCached: Boolean,
  completion: (Result<List<Client>, Exception>) -> Unit,
) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // For a site-wide list the third argument is null; otherwise the AP's hostname is passed in that
  // place.
  val hostname = if (isForSite) null else apDevice.hostname
  driver.readAsyncWithCache(apDevice.macAddress, ApiPath.STATE_CLIENTS.accessPath, hostname, isCachedData = isCached) { result ->
    when (result) {
      is Result.Success -> {
        val data = Client.buildFromClientListApi(result.successValue.data)
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getClientList cached: $isCached response: ${result.successValue.data}"
        )
        completion(Result.success(data))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getClientList failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}
/**
 * Fetches a client's top applications. As in getClientDetail, the client MAC is in the query and
 * the AP MAC keys the cache.
 */
fun DeviceServices.getClientTopApps(
  apDevice: Device,
  clientMac: String,
  isCached: Boolean,
  completion: (Result<List<TopApplication>, Exception>) -> Unit,
) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsyncWithCache(
    macAddress = apDevice.macAddress,
    path = "${ApiPath.STATE_CLIENT_TOP_APPS.accessPath}?mac=$clientMac",
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        val data = TopApplication.buildListFrom(result.successValue.data)
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getClientTopApps cached: $isCached response: ${result.successValue.data}"
        )
        completion(Result.success(data))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getClientTopApps failed with error: ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}
/**
 * Reads the connected-device summary and returns only its totalCount as an Int.
 */
fun DeviceServices.getConnectedDeviceCount(
  device: Device,
  isCached: Boolean,
  completion: (Result<Int, Exception>) -> Unit,
) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val path = ApiPath.STATE_CONNECTED_DEVICES.accessPath
  driver.readAsyncWithCache(device.macAddress, path, isCachedData = isCached) { result ->
    when (result) {
      is Result.Success -> {
        val jsonObject = result.successValue.data.toJSONObject()
        // The count is read as a string and then parsed. Example: totalCount 12 or "12" gives 12.
        // A missing key gives "" and then null, and "12.5" gives null. Either null case, or a
        // non-object body, is reported as SerializationFailed.
        val totalCount = jsonObject?.optString("totalCount")?.toIntOrNull()
        if (totalCount == null) {
          CiscoLogger.logCore.logError(
            DeviceServices::class.java.simpleName,
            "getConnectedDevice serialization failed"
          )
          completion(Result.failure(DeviceDriverError.SerializationFailed.exception))
        } else {
          CiscoLogger.logCore.logDebug(
            DeviceServices::class.java.simpleName,
            "getConnectedDevice isCached $isCached response is ${result.successValue.data}"
          )
          completion(Result.success(totalCount))
        }
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getConnectedDevice failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}
/**
 * Fetches interferers seen by this device and parses them as a JSON array of DeviceInterferer.
 */
fun DeviceServices.getDeviceInterferers(
  device: Device,
  isCached: Boolean,
  completion: (Result<List<DeviceInterferer>, Exception>) -> Unit,
) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // The MAC is sent twice: uppercased in the query, and unchanged in this JSON map, which goes in
  // as the read filter.
  val params: Map<String, Any> = hashMapOf("mac" to device.macAddress)
  val path = "${ApiPath.STATE_DEVICE_INTERFERERS.accessPath}?mac=${device.macAddress.uppercase()}"
  val body = if (params is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(params.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(params)
  }
  driver.readAsyncWithCache(
    device.macAddress,
    path,
    filter = body,
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getDeviceInterferers isCached: $isCached response is ${result.successValue.data}"
        )
        // The parse is not guarded; a malformed body throws from the callback instead of reaching
        // the caller as a Failure.
        val deviceInterfererList = GsonUtils.getDefaultGson()
          .fromJson(result.successValue.data, Array<DeviceInterferer>::class.java)
          .toList()
        completion(Result.success(deviceInterfererList))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getDeviceInterferers list failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}
/**
 * Fetches rogue neighbours reported by this device. Request building matches getDeviceInterferers:
 * an uppercased MAC in the query and the raw MAC in a JSON filter.
 */
fun DeviceServices.getDeviceRogueApList(
  device: Device,
  isCached: Boolean,
  completion: (Result<List<RogueAPNeighbour>, Exception>) -> Unit,
) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val params: Map<String, Any> = hashMapOf("mac" to device.macAddress)
  val body = if (params is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(params.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(params)
  }
  driver.readAsyncWithCache(
    device.macAddress,
    "${ApiPath.STATE_DEVICE_ROGUE.accessPath}?mac=${device.macAddress.uppercase()}",
    filter = body,
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "get device rogue ap list success with response: ${result.successValue}.data"
        )
        // Parses the cached data as a JSON array of RogueAPNeighbour. The two debug lines on
        // either side log the same response.
        val deviceRogueAPList = GsonUtils.getDefaultGson()
          .fromJson(result.successValue.data, Array<RogueAPNeighbour>::class.java)
          .toList()
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getRogueAPs isCached: $isCached response is ${result.successValue.data}"
        )
        completion(Result.success(deviceRogueAPList))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "get device rogue ap list failed with gson parsed error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}
/**
 * Fetches the interferer list through the cached write call, with an empty body and the REPLACE
 * operation, and parses the returned data.
 */
fun DeviceServices.getInterferers(
  device: Device,
  isCached: Boolean,
  completion: (Result<List<Interferer>, Exception>) -> Unit,
) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.writeAsyncWithCache(
    device.macAddress,
    "${ApiPath.STATE_INTERFERERS.accessPath}?mac=${device.macAddress.uppercase()}",
    "",
    EditOperation.REPLACE,
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getInterferer cached: $isCached response: ${result.successValue}"
        )
        // The data must be a JSON array of Interferer objects; a parse error is not caught here.
        val interfererList = GsonUtils.getDefaultGson()
          .fromJson(result.successValue.data, Array<Interferer>::class.java)
          .toList()
        completion(Result.success(interfererList))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "get interferer list failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}
/**
 * Reads the AP's MAC filter entries. isCachedData may let the driver answer from its cache.
 */
fun DeviceServices.getMacFilterList(
  apDevice: Device,
  isCachedData: Boolean,
  completion: (Result<List<MacFilterData>, Exception>) -> Unit,
) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsyncWithCache(
    apDevice.macAddress,
    ApiPath.CFG_MAC_FILTER.accessPath,
    isCachedData = isCachedData
  ) { result ->
    when (result) {
      is Result.Success -> {
        // The data must be a top-level JSON array. If it is not, or the array cannot be split into
        // objects, the caller gets SerializationFailed.
        val jsonArray = result.successValue.data.toJSONArray()
        val list = jsonArray?.toJSONObjectList()
        if (list == null) {
          CiscoLogger.logCore.logError(
            DeviceServices::class.java.simpleName,
            "getMacfilterList SerializationFailed"
          )
          completion(Result.failure(DeviceDriverError.SerializationFailed.exception))
        } else {
          // Each JSON object becomes one MacFilterData through its Builder, so output order
          // follows the response.
          val macFilterList = list.map {
            MacFilterData.Builder()
              .buildFrom(it)
              .build()
          }
          CiscoLogger.logCore.logDebug(
            DeviceServices::class.java.simpleName,
            "getMacfilterList get response ${result.successValue.data}"
          )
          completion(Result.success(macFilterList))
        }
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getMacfilterList network api failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Reads mesh connection info, but only for mesh APs.
 */
fun DeviceServices.getMeshConnectionInfo(
  mesh: Device,
  isCached: Boolean,
  completion: (Result<MeshConnection, Exception>) -> Unit,
) {
  // This check runs before the driver lookup, so a non-mesh device gets NotSupport even when no
  // driver exists.
  if (!mesh.isMeshAP) {
    CiscoLogger.logCore.logError(
      DeviceServices::class.java.simpleName,
      "getMeshConnectionInfo put device is not mesh, it's not support"
    )
    completion(Result.failure(DeviceDriverError.NotSupport.exception))
    return
  }
  val driver = this.getDriver(mesh)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // The MAC is both the cache key and the read filter; the path has no query.
  driver.readAsyncWithCache(
    macAddress = mesh.macAddress,
    path = ApiPath.STATE_MESH_CONNECTION.accessPath,
    filter = mesh.macAddress,
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        // MeshConnection.buildFrom receives the raw data string.
        val meshConnectionInfo = MeshConnection.buildFrom(result.successValue.data)
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getMeshConnectionInfo isCached: $isCached response ${result.successValue.data}"
        )
        completion(Result.success(meshConnectionInfo))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getMeshConnectionInfo failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Asks the device for neighbours of the AP given by apMacAddress. The request is a REPLACE write
 * with a JSON body, and its response is parsed as a list.
 */
fun DeviceServices.getRogueApNeighbours(
  device: Device,
  apMacAddress: String,
  completion: (Result<List<RogueAPNeighbour>, Exception>) -> Unit,
) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val path = ApiPath.STATE_ROGUE_AP_NEIGHBOURS.accessPath
  // Unlike most payloads here, isOldFirmware has no false fallback, so its value is null when
  // firmwareVersion is null.
  val map = hashMapOf<String, Any?>(
    "isOldFirmware" to (device.firmwareVersion?.isOldApFirmware()),
    "macAddress" to apMacAddress
  )
  val body = if (map is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(map.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(map)
  }
  driver.writeAsync(
    path,
    body,
    EditOperation.REPLACE
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getRogueAPNeighbours success with response: ${result.successValue}"
        )
        // Parses the plain response string, not a cached data field, as a JSON array of
        // RogueAPNeighbour.
        val list = GsonUtils.getDefaultGson().fromJson(result.successValue, Array<RogueAPNeighbour>::class.java).toList()
        completion(Result.success(list))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logWarning(
          DeviceServices::class.java.simpleName,
          "getRogueAPNeighbours fail with exception: ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Fetches the rogue AP list through the cached write call, with an empty body and an uppercased
 * MAC in the query.
 */
fun DeviceServices.getRogueAPs(
  device: Device,
  isCached: Boolean,
  completion: (Result<List<RogueAP>, Exception>) -> Unit,
) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val macAddress = device.macAddress
  driver.writeAsyncWithCache(
    macAddress,
    "${ApiPath.STATE_ROGUE_APS.accessPath}?mac=${device.macAddress.uppercase()}",
    "",
    EditOperation.REPLACE,
    isCachedData = isCached
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getRogueAPs cached: $isCached response: ${result.successValue}"
        )
        // The data must be a JSON array of RogueAP; a parse error is not caught here.
        val roguedeviceList = GsonUtils.getDefaultGson().fromJson(result.successValue.data, Array<RogueAP>::class.java).toList()
        completion(Result.success(roguedeviceList))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "get rogue ap list failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Reads top-application data for the device and returns the raw data string unparsed.
 */
fun DeviceServices.getTopApplication(device: Device, isCached: Boolean, completion: (Result<String, Exception>) -> Unit) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsyncWithCache(
    device.macAddress,
    "${ApiPath.STATE_TOP_APPLICATION.accessPath}?mac=${device.macAddress.uppercase()}",
    isCachedData = isCached
  ) { resp ->
    when (resp) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getTopApplication cached: $isCached response: ${resp.successValue.data}"
        )
        completion(Result.success(resp.successValue.data))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getTopApplication failed with error ${resp.failureError}"
        )
        completion(Result.failure(resp.failureError))
      }
    }
  }
}

/**
 * Reads the controller firmware version and wraps the whole response string as the version of a
 * FirmwareVersion.
 */
fun DeviceServices.getWlcFirmwareVersion(apDevice: Device, completion: (Result<FirmwareVersion, Exception>) -> Unit) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  driver.readAsync(
    path = ApiPath.STATE_FIRMWARE_VERSION.accessPath,
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "getWlcFirmwareVersion success with get version ${result.successValue}"
        )
        val firmwareVersion = FirmwareVersion.Builder()
          .version(result.successValue)
          .build()
        completion(Result.success(firmwareVersion))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "getWlcFirmwareVersion failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Removes one address from the AP's MAC filter with the same path shape as the add, using
 * action=delete.
 */
fun DeviceServices.removeMacAddressFromMacFilterList(apDevice: Device, macFilterData: MacFilterData, completion: (Result<String, Exception>) -> Unit) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val param = mutableMapOf<String, Any>(
    "isOldFirmware" to (apDevice.firmwareVersion?.isOldApFirmware() ?: false)
  )
  // The body carries the filtered address under the lowercase key macaddress. Only the address
  // field of macFilterData is used.
  param.merge(mapOf("macaddress" to macFilterData.macAddress))

  val path = "${ApiPath.CFG_MAC_FILTER.accessPath}?action=delete&mac=${apDevice.macAddress}"
  val body = if (param is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(param.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(param)
  }
  driver.writeAsync(
    path,
    body,
    EditOperation.REPLACE
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "removeMacAddressFromMacFilterList success with response ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "removeMacAddressFromMacFilterList failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Removes an address by value. It builds a MacFilterData with only macAddress set and delegates to
 * removeMacAddressFromMacFilterList.
 */
fun DeviceServices.removeMacAddressFromMacFilterByMac(apDevice: Device, macAddress: String, completion: (Result<String, Exception>) -> Unit) {
  val macFilterData = MacFilterData()
  macFilterData.macAddress = macAddress
  this.removeMacAddressFromMacFilterList(apDevice, macFilterData, completion)
}

/**
 * Turns the global mesh setting on or off with a REPLACE write that has the AP's MAC in the query.
 */
fun DeviceServices.setAPMeshGlobalConfig(apDevice: Device, enabled: Boolean, completion: (Result<String, Exception>) -> Unit) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  // The flag is sent as a number: true becomes 1 and false becomes 0.
  val param = mutableMapOf<String, Any>(
    "isOldFirmware" to (apDevice.firmwareVersion?.isOldApFirmware() ?: false),
    "meshGlobal" to if (enabled) 1 else 0
  )
  val path = "${ApiPath.CFG_MESH.accessPath}?mac=${apDevice.macAddress}"
  val body = if (param is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(param.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(param)
  }
  driver.writeAsync(
    path,
    body,
    EditOperation.REPLACE
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "setAPMeshGlobalConfig success with response: ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "setAPMeshGlobalConfig failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Sets rogue detection for all APs. The read side in getAllApRogueDetection receives integers, but
 * this write sends isDetect as a JSON boolean.
 */
fun DeviceServices.setAllApRogueDetection(apDevice: Device, isDetect: Boolean, completion: (Result<String, Exception>) -> Unit) {
  val driver = this.getDriver(apDevice)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val body = mutableMapOf<String, Any>(
    "isOldFirmware" to (apDevice.firmwareVersion?.isOldApFirmware() ?: false),
    "isDetect" to isDetect
  )
  val bodyJson = if (body is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(body.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(body)
  }
  driver.writeAsync(
    path = ApiPath.CFG_SYS_ALL_ROGUE_DETECTION.accessPath,
    data = bodyJson,
    EditOperation.REPLACE
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "setAllApRogueDetection succeed with resp: ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "setAllApRogueDetection failed with error ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Runs an AP tool action against targetMac through the operation endpoint, on the driver found by
 * deviceMac. The response string is passed through without logging.
 */
fun DeviceServices.executeApTool(
  deviceMac: String,
  targetMac: String,
  action: ApToolAction,
  completion: (Result<String, Exception>) -> Unit
) {
  val driver = this.getDriverByMac(deviceMac)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }

  // The action is sent as its rawValue, next to the target MAC.
  val params = mapOf(
    "macAddress" to targetMac,
    "action" to action.rawValue
  )
  val body = if (params is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(params.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(params)
  }
  driver.operationAsync(
    ApiPath.OP_APTOOL.accessPath,
    body
  ) { result ->
    when (result) {
      is Result.Success -> {
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Changes an existing RADIUS entry. It sends the buildRadiusPayload body with REPLACE to the same
 * path used by create and delete.
 */
fun DeviceServices.updateAPRadiusConfig(device: Device,
                                        isAuthRadius: Boolean,
                                        radius: ReadableMap,
                                        completion: (Result<String, Exception>) -> Unit) {
  val driver = this.getDriverByMac(device.macAddress)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }
  val body = buildRadiusPayload(device, isAuthRadius, radius)

  driver.writeAsync(
    path = ApiPath.CFG_RADIUS.accessPath,
    data = body,
    operation = EditOperation.REPLACE
    ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "updateAPRadiusConfig resp is ${result.successValue}")
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logWarning(
          DeviceServices::class.java.simpleName,
          "updateAPRadiusConfig error is ${result.failureError}")
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Changes how a rogue AP is classified on the device with a REPLACE write to the rogue AP config
 * path.
 */
fun DeviceServices.updateRogueAP(device: Device,
                                 macAddress: String,
                                 type: RogueAPType,
                                 completion: (Result<String, Exception>) -> Unit) {
  val driver = this.getDriver(device)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }

  val path = ApiPath.CFG_ROGUE_AP.accessPath
  // The containment level is fixed at level0, while state and class come from the RogueAPType.
  // isOldFirmware is null when firmwareVersion is null.
  val map = hashMapOf<String, Any?>(
    "isOldFirmware" to (device.firmwareVersion?.isOldApFirmware()),
    "rogue_containment_level" to "level0",
    "rogue_state" to type.state(),
    "class_type" to type.rawValue,
    "rogue_addr" to macAddress
  )
  val body = if (map is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(map.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(map)
  }

  driver.writeAsync(
    path,
    body,
    EditOperation.REPLACE
  ) { result ->
    when (result) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "updateRogueAP success with response: ${result.successValue}"
        )
        completion(Result.success(result.successValue))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logWarning(
          DeviceServices::class.java.simpleName,
          "updateRogueAP fail with exception: ${result.failureError}"
        )
        completion(Result.failure(result.failureError))
      }
    }
  }
}

/**
 * Checks a username and password against the AP's login endpoint. The result is true or the
 * driver's error, never false.
 */
fun DeviceServices.validateApCredential(device: Device,
                                        username: String,
                                        password: String,
                                        completion: (Result<Boolean, Exception>) -> Unit) {
  // siteId must be non-null; a null siteId throws here, before any request is sent or the
  // completion is called.
  val driver = this.getDriverByMacAndSite(device.macAddress, device.siteId!!)
  if (driver == null) {
    completion(Result.failure(DeviceDriverError.DriverNotFound.exception))
    return
  }

  // Both the site session credential and this device's credential drop their stored SessionId
  // before the login request. It is not restored when the login fails.
  val credentialManager = CredentialManager.getInstance()
  credentialManager.getSiteCredential(device.siteId!!, CredentialType.Session).removeOption(CredentialOption.SessionId)
  credentialManager.getDeviceCredential(device.macAddress, device.getNodeType(), device.siteId!!).removeOption(CredentialOption.SessionId)

  val params = hashMapOf(
    "username" to username,
    "password" to password
  )
  val body = if (params is ReadableMap) {
    GsonUtils.getDefaultGson().toJson(params.toHashMap())
  } else {
    GsonUtils.getDefaultGson().toJson(params)
  }
  // The JSON credentials go in as the second argument of the read. A successful read counts as
  // valid whatever the response body contains.
  driver.readAsync(
    "${ApiPath.AP_LOGIN.accessPath}?mac=${device.macAddress.uppercase()}",
    body,
  ) {
    when (it) {
      is Result.Success -> {
        CiscoLogger.logCore.logDebug(
          DeviceServices::class.java.simpleName,
          "validate ap credential success with response: ${it.successValue}"
        )
        completion(Result.success(true))
      }
      is Result.Failure -> {
        CiscoLogger.logCore.logError(
          DeviceServices::class.java.simpleName,
          "validate ap credential failed with error ${it.failureError}"
        )
        completion(Result.failure(it.failureError))
      }
    }
  }
}
