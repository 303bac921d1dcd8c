/*
 * Extension functions on DeviceServices that read and change switch settings through a per-device
 * driver. Each request first looks up a driver by device, by MAC, or by MAC and site, and reports
 * DriverNotFound through the callback when none exists. Devices with isSupportXML get an XML body
 * built with SwitchTeslaXmlPostGenerator; the others get a Gson-serialised JSON body or an empty
 * string. The body goes out through readAsync, readAsyncWithCache, writeAsync or operationAsync,
 * and the reply is parsed inside the driver callback and passed on as a Result. The VLAN writers
 * chain on each other: updateDeltaVlans and setMgmtVlanThenSetAllVlans sequence calls into
 * setVlans and deleteVlans, which both funnel into writeVlans.
 */
package com.beltaro.service.device

import app.device.ApiPath
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.extension.toJSONArray
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toJSONObjectList
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.dal.deviceDriver.driver.model.POE
import com.beltaro.dal.deviceDriver.driver.model.VLAN
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.beltaro.features.device.model.CDPNeighbour
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.LLDPNeighbour
import com.beltaro.features.device.model.Port
import com.beltaro.features.device.model.PowerUsage
import com.beltaro.features.device.model.SmartPortDeviceDetectionType
import com.beltaro.features.device.model.SwitchStackInfo
import com.beltaro.features.device.viewmodel.InterfaceConnections
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import com.dravifen.CiscoLogger
import app.credential.CredentialManager
import app.credential.CredentialOption
import org.json.JSONObject
import app.result.Result
import java.util.Locale

/**
 * Asks the switch to blink its locate LED for one stack unit and passes the raw response string to
 * the callback. The callback is nullable, so a null callback still sends the request and drops the
 * outcome.
 */
fun DeviceServices.blinkLed(
    switchDevice: Device,
    unitID: String,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    // Only this function and validateDeviceCredential resolve the driver by MAC and site. A
    // missing siteId is replaced by an empty string here rather than failing.
    val driver = getDriverByMacAndSite(switchDevice.macAddress, switchDevice.siteId ?: "")

    if (driver == null) {
        callback?.invoke(
            Result.factory.failure(DeviceDriverError.DriverNotFound.exception)
        )
        return
    }
    // The XML body is a Set action on the LocateUnit section with two tags: duration "60" and the
    // caller's unitID.
    val sectionField = SwitchTeslaXmlPostGenerator.SectionField("LocateUnit", SwitchTeslaXmlPostGenerator.Action.Set)
    val tagFields = listOf(SwitchTeslaXmlPostGenerator.TagField("duration", "60"),
        SwitchTeslaXmlPostGenerator.TagField("unitID", unitID))
    var dataString = SwitchTeslaXmlPostGenerator.generateXmlParamsWithTags(sectionField, tagFields)

    // Devices without XML support get the same operation path with an empty body, so the XML built
    // above is only used for XML-capable devices.
    if (!switchDevice.isSupportXML) {
        dataString = ""
    }

    CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "blinkSwitchLED request with data: $dataString")

    driver.operationAsync(ApiPath.OP_BLINK_LED.accessPath, dataString) { result ->
        when (result) {
            is Result.Success -> {
                // The success value is cast to String, so a driver that reported any other type
                // would make this cast throw inside the callback.
                val op = result.successValue as String

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "blinkSwitchLED success with response: $op")

                callback?.invoke(Result.factory.success(op))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Removes the given VLANs by running writeVlans with the Delete action. That makes writeVlans use
 * EditOperation.DELETE and the "old" key in the JSON body.
 */
fun DeviceServices.deleteVlans(
    device: Device,
    vlans: List<VLAN>,
    completion: ((Result<String, Exception>) -> Unit)?
) {
    writeVlans(device, SwitchTeslaXmlPostGenerator.Action.Delete, vlans, completion)
}

/**
 * Sends an empty MERGE write to the trunk-VLAN config path. The payload is empty for every device
 * type, so the path alone selects what the driver does.
 */
fun DeviceServices.configureTrunkVlans(
    switchDevice: Device,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    driver.writeAsync(ApiPath.CFG_TRUNK_VLANS.accessPath, "", EditOperation.MERGE) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue
                callback?.invoke(Result.factory.success(responseData))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Turns a single switch port on or off. Success returns the driver's raw response string.
 */
fun DeviceServices.setPortEnabled(
    switchDevice: Device,
    portName: String,
    enable: Boolean,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    // XML-capable devices get the body built by Port.toEnableDisableSetParamsString. For the
    // others it is replaced below with JSON.
    var dataString = Port.toEnableDisableSetParamsString(portName, enable)

    // For example, portName "gi1" with enable true serialises to {"portName":"gi1","enable":true}.
    // mapOf keeps insertion order, so the key order is fixed.
    val params = mapOf("portName" to portName, "enable" to enable)
    if (!switchDevice.isSupportXML) {
        dataString = if (params is ReadableMap) {
            GsonUtils.Factory.getDefaultGson().toJson(params.toHashMap())
        } else {
            GsonUtils.Factory.getDefaultGson().toJson(params)
        }
    }

    driver.writeAsync(ApiPath.CFG_PORT_ENABLE.accessPath, dataString, EditOperation.MERGE) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "Enable port success with response: $response")

                callback?.invoke(Result.factory.success(response))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Turns on the automatic smart-port feature with the fixed profile set that smartportXmlParams
 * builds, using a REPLACE write.
 */
fun DeviceServices.setSmartPortConfig(
    switchDevice: Device,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    val apiPath = ApiPath.CFG_SMARTPORT.accessPath
    val xmlParams = smartportXmlParams()
    // A null XML body fails with NotSupport before the device type is checked. The request is
    // therefore refused even for devices that would have sent an empty body.
    if (xmlParams == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.NotSupport.exception))
        return
    }
    var dataString = xmlParams

    // Non-XML devices get an empty body on the same path, so the generated XML only reaches
    // XML-capable switches.
    if (!switchDevice.isSupportXML) {
        dataString = ""
    }

    driver.writeAsync(apiPath, dataString, EditOperation.REPLACE) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue
                callback?.invoke(Result.factory.success(responseData))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Reads the CDP neighbour table and decodes the JSON array into CDPNeighbour objects.
 */
fun DeviceServices.getCdpNeighbours(
    switchDevice: Device,
    callback: ((Result<List<CDPNeighbour>, Exception>) -> Unit)?
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    driver.readAsync(ApiPath.STATE_CDP_NEIGHBOURS.accessPath) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getCDPNeighbourList success with response: $response")

                // Gson decodes into an array and then copies it to a List. A malformed body makes
                // Gson throw here instead of producing a Failure result.
                val list = GsonUtils.Factory.getDefaultGson().fromJson(response, Array<CDPNeighbour>::class.java).toList()

                callback?.invoke(Result.factory.success(list))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Reads the configured DNS domain name as a raw string. The driver is looked up by MAC alone, with
 * no site. The completion is non-null, so every path calls it exactly once.
 */
fun DeviceServices.getDefaultDomainName(
    macAddress: String,
    completion: ((Result<String, Exception>) -> Unit)
) {
    val driver = getDriverByMac(macAddress)
    if (driver == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    driver.readAsync(ApiPath.CFG_DNS_DOMAINNAME.accessPath) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue
                CiscoLogger.logCore.logInfo(
                    DeviceServices::class.java.simpleName, "getDefaultDomainName succeed with response $responseData"
                )
                completion.invoke(Result.factory.success(responseData))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "getDefaultDomainName failed with error $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Reads the password-expiry state on the path for Eastman devices and returns the response string
 * without parsing it.
 */
fun DeviceServices.getEastmanPwdExpiry(
    switchDevice: Device,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    driver.readAsync(ApiPath.STATE_EASTMAN_PWD_EXPIRY.accessPath) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getEastmanPwdExpiry success with response: $response")
                callback?.invoke(Result.factory.success(response))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Loads interface connection data through the cached read. isCachedData is passed to the driver,
 * which decides whether a stored response may be served.
 */
fun DeviceServices.getInterfaceConnections(
    switchDevice: Device,
    isCachedData:Boolean,
    completion: (Result<InterfaceConnections, Exception>) -> Unit
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    val deviceMac: String = switchDevice.macAddress

    // The device MAC is used twice: as the cache key and as the mac query parameter. Two devices
    // therefore never share cached entries for this path.
    driver.readAsyncWithCache(deviceMac, ApiPath.STATE_IF_CONNECTIONS.accessPath + "?mac=$deviceMac", isCachedData = isCachedData) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue
                CiscoLogger.logCore.logInfo(
                    DeviceServices::class.java.simpleName, "getInterfaceConnectionInfo success isCached: $isCachedData response: $responseData"
                )
                // The cached-read result wraps the body in a data field, unlike plain readAsync,
                // which yields the string directly. This uses a fresh Gson instance, not the
                // shared default from GsonUtils.
                val interfaceConnections = Gson().fromJson(responseData.data, InterfaceConnections::class.java)
                completion.invoke(Result.factory.success(interfaceConnections))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "getInterfaceConnectionInfo failed with error $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Reads PoE details for one interface. The interface name goes to readAsync as a second argument
 * next to the MAC-qualified path, and the raw response is returned unparsed.
 */
fun DeviceServices.getInterfacePoeInfo(
    switchDevice: Device,
    interfaceName: String,
    completion: (Result<String, Exception>) -> Unit
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    val mac: String = switchDevice.macAddress

    driver.readAsync(ApiPath.STATE_IF_POE.accessPath + "?mac=$mac", interfaceName) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getInterfacePoeInfo success with response: $response")

                completion.invoke(Result.factory.success(response))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "getInterfacePoeInfo failed with error $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Reads the PoE table for all interfaces and maps each JSON object through POE.fromJSON.
 */
fun DeviceServices.getInterfacePoeList(
    switchDevice: Device,
    completion: (Result<List<POE>, Exception>) -> Unit
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    val macAddress = switchDevice.macAddress

    driver.readAsync(ApiPath.STATE_IF_POE_LIST.accessPath + "?mac=$macAddress") { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getInterfacePoeListsuccess with response: $response")

                // If the body does not parse as a JSON array, jsonArray is null and the result is
                // an empty list reported as success, not a failure.
                val jsonArray = response.toJSONArray()

                val pOes = mutableListOf<POE>()

                if (jsonArray != null) {
                    for (i in 0 until jsonArray.length()) {
                        // Each array element must be a JSON object. optJSONObject yields null for
                        // any other element, and the cast then throws.
                        val jsPoe = jsonArray.optJSONObject(i) as JSONObject
                        pOes.add(POE.fromJSON(jsPoe))
                    }
                }
                completion.invoke(Result.factory.success(pOes))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "getInterfacePoeInfo failed with error $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Reads the LLDP neighbour table and decodes it with the same array-then-list Gson step as
 * getCdpNeighbours.
 */
fun DeviceServices.getLldpNeighbours(
    switchDevice: Device,
    callback: ((Result<List<LLDPNeighbour>, Exception>) -> Unit)?
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    driver.readAsync(ApiPath.STATE_LLDP_NEIGHBOURS.accessPath) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getLLDPNeighbourList success with response: $response")

                val list = GsonUtils.Factory.getDefaultGson().fromJson(response, Array<LLDPNeighbour>::class.java).toList()

                callback?.invoke(Result.factory.success(list))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Reads the port list through the cached read, keyed by the device MAC. Unlike some other reads
 * here, this path carries no mac query parameter.
 */
fun DeviceServices.getPortList(
    switchDevice: Device,
    isCachedData:Boolean,
    callback: ((Result<List<Port>, Exception>) -> Unit)?
) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }
    val apiPath = ApiPath.STATE_PORTS.accessPath

    driver.readAsyncWithCache(switchDevice.macAddress, apiPath, isCachedData = isCachedData) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getPortList success with response: $response")

                // response.data holds the JSON array; it is decoded straight into Port objects.
                val list = GsonUtils.Factory.getDefaultGson().fromJson(response.data, Array<Port>::class.java).toList()

                callback?.invoke(Result.factory.success(list))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Returns ports with utilisation data. For Eastman devices it returns the plain port list instead.
 */
fun DeviceServices.getPortUtilizationList(
    switchDevice: Device,
    isCachedData:Boolean,
    callback: ((Result<List<Port>, Exception>) -> Unit)?
) {
    // The Eastman branch hands the same arguments and callback to getPortList and returns before
    // any driver lookup here. getPortList does its own lookup and reports its own DriverNotFound.
    if (switchDevice.isEastman) {
        CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getPortUtilizationList switchDevice.isEastman, just getPortList")
        getPortList(switchDevice, isCachedData,callback)
        return
    }

    val driver = getDriver(switchDevice)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }
    val apiPath = ApiPath.STATE_PORTS_UTILIZATION.accessPath

    driver.readAsyncWithCache(switchDevice.macAddress, apiPath, isCachedData = isCachedData) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getPortUtilizationList success with response: $response")

                val list = GsonUtils.Factory.getDefaultGson().fromJson(response.data, Array<Port>::class.java).toList()

                callback?.invoke(Result.factory.success(list))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Reads each port's mode and VLAN membership from the port-VLAN config path. This is the same path
 * setPortModeWithVlanInfo writes to.
 */
fun DeviceServices.getPortsModeWithVlanInfo(
    switchDevice: Device,
    isCachedData:Boolean,
    completion: (Result<List<Port>, Exception>) -> Unit) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    val path = ApiPath.CFG_PORT_VLAN.accessPath

    driver.readAsyncWithCache(switchDevice.macAddress, path, isCachedData = isCachedData) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue
                CiscoLogger.logCore.logInfo(
                    DeviceServices::class.java.simpleName, "getPortsModeWithVlanInfo success isCached: $isCachedData response: $responseData"
                )

                // An unparsable body gives an empty port list as success. Each element must be a
                // JSON object for the cast passed to Port.fromPortModeAndVlanInfo.
                val jsonArray = responseData.data.toJSONArray()
                val ports = mutableListOf<Port>()
                if (jsonArray != null) {
                    for (index in 0 until jsonArray.length()) {
                        ports.add(
                            Port.fromPortModeAndVlanInfo(jsonArray.get(index) as JSONObject)
                        )
                    }
                }
                completion.invoke(Result.factory.success(ports))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "getPortsModeWithVlanInfo failed with error $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Reads the switch power budget through the cached read and builds a PowerUsage from the JSON
 * object.
 */
fun DeviceServices.getPowerUsage(
    switchDevice: Device,
    isCachedData:Boolean,
    completion: (Result<PowerUsage, Exception>) -> Unit) {
    val driver = getDriver(switchDevice)
    if (driver == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    driver.readAsyncWithCache(switchDevice.macAddress, ApiPath.STATE_POWER_USAGE.accessPath, isCachedData = isCachedData) { result ->
        when (result) {
            is Result.Success-> {
                val responseData = result.successValue
                CiscoLogger.logCore.logInfo(
                    DeviceServices::class.java.simpleName, "getPowerUsageInfo success with response: $responseData"
                )
                // This read expects a JSON object, not an array. If the data does not parse as an
                // object, it fails with SerializationFailed instead of returning an empty value.
                val json = responseData.data.toJSONObject()
                if (json != null) {
                    val usage = PowerUsage.Builder().buildFromApi(json).build()
                    completion.invoke(Result.factory.success(usage))
                } else {
                    completion.invoke(
                        Result.factory.failure(DeviceDriverError.SerializationFailed.exception)
                    )
                }
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "getPowerUsageInfo failed with error $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Builds the combined XML body for setSmartPortConfig from three Set sections, merged into one
 * request by generateSeveralActionXmlParamsByMerge. A null result from the merge is returned to
 * the caller, which treats it as NotSupport.
 */
fun DeviceServices.smartportXmlParams(): String? {
    val tagFieldsArr = ArrayList<String>()
    val action = SwitchTeslaXmlPostGenerator.Action.Set

    // First section: the global auto smart-port setting with statusAdmin "1".
    val gblSection = SwitchTeslaXmlPostGenerator.SectionField("AutoSmartPortGlobalSetting", action)
    val gblTagField = SwitchTeslaXmlPostGenerator.TagField("statusAdmin", "1")
    val gblParamsString = SwitchTeslaXmlPostGenerator.generateXmlParamsWithTag(gblSection, gblTagField)
    tagFieldsArr.add(gblParamsString)

    val profileSetionField = SwitchTeslaXmlPostGenerator.SectionField("AutoSmartPortProfileList", action)
    // Second section: one profile entry per detection type, each paired with a flag. Host, IpPhone
    // and IpPhoneDesktop are paired with false; TheSwitch, Router and WirelessAp with true.
    // SmartPortDeviceDetectionType.generateTagFields turns the six pairs into tag fields, which
    // become "Entry" elements.
    val spProfileEntryList = listOf(SmartPortDeviceDetectionType.Host to false,
        SmartPortDeviceDetectionType.IpPhone to false,
        SmartPortDeviceDetectionType.IpPhoneDesktop to false,
        SmartPortDeviceDetectionType.TheSwitch to true,
        SmartPortDeviceDetectionType.Router to true,
        SmartPortDeviceDetectionType.WirelessAp to true)
    val tagFieldsArr1 = SwitchTeslaXmlPostGenerator.generateEntrys("Entry",
        SmartPortDeviceDetectionType.generateTagFields(spProfileEntryList))
    val profileParamsString = SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(profileSetionField, tagFieldsArr1)
    tagFieldsArr.add(profileParamsString)

    // Third section: the global voice-VLAN setting with voiceVLANStateAdmin "0". The sections are
    // merged in the order they are added.
    val voiceSection = SwitchTeslaXmlPostGenerator.SectionField("VoiceVLANGlobalSetting", action)
    val voiceTagField = SwitchTeslaXmlPostGenerator.TagField("voiceVLANStateAdmin", "0")
    val voiceParamsString = SwitchTeslaXmlPostGenerator.generateXmlParamsWithTag(voiceSection, voiceTagField)
    tagFieldsArr.add(voiceParamsString)

    return SwitchTeslaXmlPostGenerator.generateSeveralActionXmlParamsByMerge(tagFieldsArr)
}

/**
 * Reads the members of a switch stack through the cached read and builds one SwitchStackInfo per
 * JSON object. The driver is found by MAC alone, not through getDriver.
 */
fun DeviceServices.getSwitchStackInfo(
    switchDevice: Device,
    isCachedData:Boolean,
    callback: ((Result<List<SwitchStackInfo>, Exception>) -> Unit)?) {
    val deviceMac: String = switchDevice.macAddress
    val driver = getDriverByMac(deviceMac)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    driver.readAsyncWithCache(deviceMac, ApiPath.STATE_SWITCH_STACK_INFO.accessPath, isCachedData = isCachedData) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue
                CiscoLogger.logCore.logInfo(
                    DeviceServices::class.java.simpleName, "getSwitchStackInfo success with response: $responseData"
                )
                val jsonArray = responseData.data.toJSONArray()
                // A body that is not a JSON array fails with SerializationFailed.
                // return@readAsyncWithCache leaves only the callback lambda, so the success
                // callback below is skipped.
                if (jsonArray == null) {
                    callback?.invoke(
                        Result.factory.failure(DeviceDriverError.SerializationFailed.exception)
                    )
                    return@readAsyncWithCache
                }
                val stackInfoList = jsonArray.toJSONObjectList().map { jsObject ->
                    SwitchStackInfo.Builder()
                        .buildFromApi(jsObject)
                        .build()
                }
                callback?.invoke(Result.factory.success(stackInfoList))
            }
            is Result.Failure -> {
                callback?.invoke(Result.factory.failure(result.error))
            }
        }
    }
}

/**
 * Reads the device's current VLANs. updateDeltaVlans calls this to get the "old" side of its diff.
 */
fun DeviceServices.getVlanList(
    device: Device,
    callback: ((Result<List<VLAN>, Exception>) -> Unit)?
) {
    val driver = getDriver(device)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }
    val deviceMac = device.macAddress
    // The MAC is upper-cased before it goes into the query. Kotlin's uppercase() uses the
    // invariant locale, so this URL matches the one writeVlans builds with uppercase(Locale.ROOT).
    val url = ApiPath.CFG_VLAN.accessPath + "?mac=" + deviceMac.uppercase()

    driver.readAsync(url) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "getVLANList success with response: $response")
                val jsonArray = response.toJSONArray()

                val vlanList = mutableListOf<VLAN>()
                // An unparsable body gives an empty VLAN list as success. updateDeltaVlans would
                // then treat every requested VLAN as new.
                if (jsonArray != null) {
                    for (index in 0 until jsonArray.length()) {
                        vlanList.add(VLAN.fromSwitchResponseDic(jsonArray[index] as JSONObject))
                    }
                }
                callback?.invoke(Result.factory.success(vlanList))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "getVLANList failed with error $error"
                )
                callback?.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Shared writer for setVlans and deleteVlans. It builds the XML and the JSON body for the same
 * VLAN list and picks one by isSupportXML.
 */
private fun DeviceServices.writeVlans(
    device: Device,
    action: SwitchTeslaXmlPostGenerator.Action,
    vlanList: List<VLAN>,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    val driver = getDriver(device)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    // The XML body has one VLANList section whose action is the caller's. Each VLAN becomes a
    // "VLAN" entry with four tags: VLANID, VLANName, authorizationType and VLANType.
    val sectionField = SwitchTeslaXmlPostGenerator.SectionField("VLANList", action)

    val tagFieldsArr = ArrayList<SwitchTeslaXmlPostGenerator.EntryField>()
    // map is used here only for its side effect of filling tagFieldsArr. The list it returns is
    // discarded, and an empty vlanList yields a section with no entries.
    vlanList.map {
        val vlanTagFields = ArrayList<SwitchTeslaXmlPostGenerator.TagField>()
        vlanTagFields.add(SwitchTeslaXmlPostGenerator.TagField("VLANID", it.vlanId))
        vlanTagFields.add(SwitchTeslaXmlPostGenerator.TagField("VLANName", it.name))
        vlanTagFields.add(SwitchTeslaXmlPostGenerator.TagField("authorizationType", it.authorizationType.toString()))
        vlanTagFields.add(SwitchTeslaXmlPostGenerator.TagField("VLANType", it.vlanType.toString()))
        tagFieldsArr.add(SwitchTeslaXmlPostGenerator.EntryField("VLAN", vlanTagFields))
    }
    val vlanXmlParams = SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(sectionField, tagFieldsArr)
    // For the JSON body, VLAN.toParamsList converts the list and the result is stored as its
    // toString() text. The items value is therefore a string, not a nested JSON array.
    val paramsList = VLAN.toParamsList(vlanList)
    val vLanParamsList = paramsList.toString()
    val url = ApiPath.CFG_VLAN.accessPath + "?mac=" + device.macAddress.uppercase(Locale.ROOT)

    // Set maps to key "new" with EditOperation.REPLACE. Any other action, in practice Delete from
    // deleteVlans, keeps key "old" with EditOperation.DELETE.
    var oldOrNew = "old"
    var editOperation = EditOperation.DELETE
    if (action == SwitchTeslaXmlPostGenerator.Action.Set) {
        oldOrNew = "new"
        editOperation = EditOperation.REPLACE
    }

    // With Set, the body has the shape {"new":{"items":"<params text>"}}; with Delete the outer
    // key is "old".
    val newOrOldMap = mutableMapOf(oldOrNew to mutableMapOf("items" to vLanParamsList))

    var dataString = if (newOrOldMap is ReadableMap) {
        GsonUtils.Factory.getDefaultGson().toJson(newOrOldMap.toHashMap())
    } else {
        GsonUtils.Factory.getDefaultGson().toJson(newOrOldMap)
    }

    // XML-capable devices send the XML built above instead of the JSON, although the edit
    // operation and URL stay the same.
    if (device.isSupportXML) {
        dataString = vlanXmlParams
    }

    driver.writeAsync(url, dataString, editOperation) { result ->
        when (result) {
            is Result.Success -> {
                val response = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "modifyVLANList success with response: $response")

                callback?.invoke(Result.factory.success(response))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "modifyVLANList failed with error $error"
                )
                callback?.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Writes the DNS domain name with a REPLACE. It refuses with NotSupport when the DNS object cannot
 * produce its XML set string.
 */
fun DeviceServices.setDnsDomainName(
    device: Device,
    dns: DNS,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    val driver = getDriver(device)
    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }
    val apiPath = ApiPath.CFG_DNS_DOMAINNAME.accessPath
    val setParamsString = dns.getSwitchDriverDomainNameSetParamsString()
    // The null check on the XML string runs before the device type is checked, so a DNS value with
    // no XML form is refused even for devices that would send JSON.
    if (setParamsString == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.NotSupport.exception))
        return
    }

    var data = setParamsString

    // Non-XML devices replace the XML with the Gson form of dns.getDnsSetParams().
    if (!device.isSupportXML) {
        val dnsSetParams = dns.getDnsSetParams()
        data = if (dnsSetParams is ReadableMap) {
            GsonUtils.Factory.getDefaultGson().toJson(dnsSetParams.toHashMap())
        } else {
            GsonUtils.Factory.getDefaultGson().toJson(dnsSetParams)
        }
    }

    driver.writeAsync(apiPath, data, EditOperation.REPLACE) { response ->
        when (response) {
            is Result.Success -> {
                val successValue = response.successValue
                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "setDnsDomainName success with response: $successValue")
                callback?.invoke(
                    Result.factory.success(
                        successValue
                    )
                )
            }
            is Result.Failure -> {
                val error = response.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "setDnsDomainName failed with error $error"
                )
                callback?.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Writes VLAN 1 on its own first, then every other VLAN in a second setVlans call. The second
 * write starts only if the first one succeeds.
 */
fun DeviceServices.setMgmtVlanThenSetAllVlans(
    vlanList: List<VLAN>,
    device: Device,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    // Both writes go through the shared DeviceServices.instance rather than the receiver.
    val services = DeviceServices.instance
//    Vlan with id 1 is default VLAN, should set first as management VLAN.
    val defaultVlan = vlanList.firstOrNull { it.vlanId == "1" }
    // If the list has no VLAN with id "1", VLAN.defaultVlan() is written instead. For ids [1, 10,
    // 20], the first call writes [1] and the second writes [10, 20].
    services.setVlans(device, listOf(defaultVlan ?: VLAN.defaultVlan())) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue
                val vlanListWithoutDefault = vlanList.filter { it.vlanId != "1" }
                // When only VLAN 1 was given, the callback gets the first write's response.
                // Otherwise the callback is handed to the second setVlans, which reports its
                // result directly.
                if (vlanListWithoutDefault.isEmpty()) {
                    callback?.invoke(Result.factory.success(responseData))
                } else {
                    services.setVlans(device, vlanListWithoutDefault, callback)
                }
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "setMgmtVlanThenSetAllVlans setFirstVlan failed with error $error"
                )
                callback?.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Checks a username and password by sending a login request to the switch. A success carrying true
 * means the device accepted them. The callback defaults to null.
 */
fun DeviceServices.validateDeviceCredential(
    device: Device,
    username: String,
    password: String,
    callback: ((Result<Boolean, Exception>) -> Unit)? = null
) {
    val deviceMac = device.macAddress
    // siteId must be set: the !! here and below throws a NullPointerException for a device without
    // a site.
    val driver = getDriverByMacAndSite(deviceMac, device.siteId!!)

    if (driver == null) {
        callback?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }
    // The credentials are sent as a JSON object with username and password keys, on the login path
    // with the upper-cased MAC as the query.
    val credentialMap = hashMapOf("username" to username, "password" to password)
    val mapDataString = if (credentialMap is ReadableMap) {
        GsonUtils.Factory.getDefaultGson().toJson(credentialMap.toHashMap())
    } else {
        GsonUtils.Factory.getDefaultGson().toJson(credentialMap)
    }
    val url = ApiPath.SWITCH_LOGIN.accessPath + "?mac=" + deviceMac.uppercase(Locale.ROOT)

    // The stored session-id option for this device's credential is removed before the login
    // request is sent.
    CredentialManager.getInstance().getDeviceCredential(device.macAddress,
        device.getNodeType(), device.siteId!!).removeOption(CredentialOption.SessionId)

    val onResult: (Result<String, Exception>) -> Unit = { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "validate device credential success with response: $responseData")

                // Only a response body exactly equal to "OK" counts as valid. Any other successful
                // body is reported as success(false), not as a failure.
                val isValidCredential: Boolean = responseData == "OK"

                callback?.invoke(Result.factory.success(isValidCredential))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "validate device credential failed with error $error"
                )
                // A codec error named "loginFailed" means the switch answered but rejected the
                // login. It sends two telemetry events: credential invalid (false) and device
                // reachable (true). Every other error only goes to the callback.
                if (error is DeviceDriverException) {
                    if (error.code == DeviceDriverError.CodecError.code && error.name == "loginFailed") {
                        TelemetryManager.instance.sendDeviceCredentialTelemetry(device.siteId!!, deviceMac, device.hostname, false)
                        TelemetryManager.instance.sendReachableTelemetry(device.siteId!!, deviceMac, device.hostname, true)
                    }
                }
                callback?.invoke(Result.factory.failure(error))
            }
        }
    }

    // Tesla-series switches validate the login through a read request.
    if (device.isTeslaSerial) {
        driver.readAsync(url, mapDataString) { onResult(it) }
    } else {
        driver.writeAsync(url, mapDataString, EditOperation.REPLACE) { onResult(it) }
    }
}

/**
 * Writes one port's mode and VLAN membership with a MERGE on the port-VLAN config path.
 */
fun DeviceServices.setPortModeWithVlanInfo(
    switchDevice: Device,
    port: Port,
    completion: (Result<String, Exception>) -> Unit
) {

    val driver = getDriver(switchDevice)
    if (driver == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
        return
    }

    val apiPath = ApiPath.CFG_PORT_VLAN.accessPath
    val setParamsString = port.portModeWithVlanXmlString
    // A port with no XML string is refused with NotSupport before the device type is checked, as
    // in setDnsDomainName.
    if (setParamsString == null) {
        completion.invoke(Result.factory.failure(DeviceDriverError.NotSupport.exception))
        return
    }
    var dataString = setParamsString

    if (!switchDevice.isSupportXML) {
        // Non-XML devices send the Gson form of port.toJsObjectMap() instead of the XML.
        val jsObjectMap = port.toJsObjectMap()
        dataString = if (jsObjectMap is ReadableMap) {
            GsonUtils.Factory.getDefaultGson().toJson(jsObjectMap.toHashMap())
        } else {
            GsonUtils.Factory.getDefaultGson().toJson(jsObjectMap)
        }
    }

    driver.writeAsync(apiPath, dataString, EditOperation.MERGE) { result ->
        when (result) {
            is Result.Success -> {
                val responseData = result.successValue

                CiscoLogger.logCore.logInfo(DeviceServices::class.java.simpleName, "setPortModeWithVlanInfo success with response: $responseData")

                completion.invoke(Result.factory.success(responseData))
            }
            is Result.Failure -> {
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "setPortModeWithVlanInfo failed with error $error")
                completion.invoke(Result.factory.failure(error))
            }
        }
    }
}

/**
 * Creates or replaces the given VLANs by running writeVlans with the Set action, giving
 * EditOperation.REPLACE and the "new" key.
 */
fun DeviceServices.setVlans(
    device: Device,
    vlanList: List<VLAN>,
    completion: ((Result<String, Exception>) -> Unit)?
) {
    writeVlans(device, SwitchTeslaXmlPostGenerator.Action.Set, vlanList, completion)
}

/**
 * Brings the device's VLANs in line with vlanList. It reads the current list, splits the
 * difference with VLAN.getUpdateDeltaSolution into VLANs to delete and VLANs to set, then deletes
 * before setting.
 */
fun DeviceServices.updateDeltaVlans(
    device: Device,
    vlanList: List<VLAN>,
    callback: ((Result<String, Exception>) -> Unit)?
) {
    val services = DeviceServices.instance
    services.getVlanList(device) { result ->
        when (result) {
            is Result.Success -> {
                val newList = vlanList
                val oldList = result.successValue
                // For example, if the device has VLANs 1, 10 and 20 and vlanList has 1 and 30,
                // what goes into each list is decided by getUpdateDeltaSolution. The flow here
                // only depends on whether each list is empty.
                val (toDelVlanList, toUpdateVlanList) = VLAN.getUpdateDeltaSolution(newList, oldList)
                // Deletion runs first. The set step starts only after the delete succeeds, so a
                // failed delete leaves the requested VLANs unwritten.
                if (toDelVlanList.isNotEmpty()) {
                    services.deleteVlans(device, toDelVlanList
                    ) { deletedResult ->
                        when (deletedResult) {
                            is Result.Success -> {
                                if (toUpdateVlanList.isNotEmpty()) {
                                    // The read and the delete go through DeviceServices.instance,
                                    // while both setVlans calls use the receiver.
                                    setVlans(device, toUpdateVlanList, callback)
                                } else {
                                    // When there is nothing left to write, success carries the
                                    // fixed string "updateFinished" instead of a device response.
                                    callback?.invoke(Result.factory.success("updateFinished"))
                                }
                            }
                            is Result.Failure -> {
                                val error = deletedResult.error
                                CiscoLogger.logCore.logError(
                                    DeviceServices::class.java.simpleName, "updateDeltaVlans deleteVLANList failed with error $error"
                                )
                                callback?.invoke(Result.factory.failure(error))
                            }
                        }
                    }
                } else {
                    if (toUpdateVlanList.isNotEmpty()) {
                        setVlans(device, toUpdateVlanList, callback)
                    } else {
                        callback?.invoke(Result.factory.success("updateFinished"))
                    }
                }
            }
            is Result.Failure -> {
                // A failed read stops the whole update before any delete or write is sent.
                val error = result.error
                CiscoLogger.logCore.logError(
                    DeviceServices::class.java.simpleName, "updateDeltaVlans getVLANList failed with error " + error.localizedMessage
                )
                callback?.invoke(Result.factory.failure(error))
            }
        }
    }
}
