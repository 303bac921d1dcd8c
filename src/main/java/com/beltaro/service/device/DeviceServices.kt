package com.beltaro.service.device

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.schedulers.Schedulers
import app.credential.CredentialRecord
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.common.utility.FileInfo
import com.beltaro.common.utility.extension.getNullableJSONArray
import com.beltaro.common.utility.extension.getNullableString
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toJSONObjectList
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.AsyncDriver
import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.dal.deviceDriver.driver.model.NTP
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.BackupConfig
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceTimezone
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.service.site.SiteUtil
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger as NativeLogger
import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.basicDeleteXMLParams
import app.credential.basicJSONParams
import app.credential.basicXMLParams
import app.credential.buildPasswordChangeXml
import app.credential.CredentialStore
import files.FileStorage
import device.serial.TechSupportFiles
import firmware.FirmwareFiles
import java.io.File
import java.util.concurrent.TimeUnit
import mapping.ParamUtils
import app.network.HttpRequester
import app.device.ApiPath
import app.device.Node
import app.device.NodeManager
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import app.result.Result
import app.request.ApiRequest
import app.session.DeviceRepository
import app.session.RequestInterceptor
import app.session.SessionAuthenticator
import app.session.SessionInterceptor
import app.util.BackupConfigFiles
import app.util.FileType
import app.util.computeMd5

/**
 * Serializes the value with the default Gson, unwrapping React Native maps first.
 */
private fun Any.toJsonString(): String =
    if (this is ReadableMap) {
        GsonUtils.Factory.getDefaultGson().toJson(this.toHashMap())
    } else {
        GsonUtils.Factory.getDefaultGson().toJson(this)
    }

/**
 * Services for device related operations, including:
 * 1. AP service
 * 2. SWITCH service
 */
class DeviceServices {

    /**
     * Built on first use and shared. buildHttpClient derives its clients from this one, and
     * getOkHttpClient returns it directly.
     */
    private val okHttpClient = lazy { OkHttpClient() }
    private val downloader = HttpRequester()
    private val repository = lazy { DeviceRepository() }

    companion object {
        /**
         * This is the shared instance. The constructor is still public, so other instances can be
         * created.
         */
        val instance = DeviceServices()
        val TAG: String = DeviceServices::class.java.simpleName
    }

    /**
     * Gets the node with associated device mac and siteId
     *
     * @param macAddress mac address of the associated device
     * @param siteId site id of the associated device
     * @return Node if found. null otherwise
     */
    private fun getNodeWithDevice(macAddress: String, siteId: String): Node? {
        NativeLogger.logCore.logDebug(
            TAG,
            "getNodeWithDevice macAddress=$macAddress siteId:$siteId"
        )
        return NodeManager.instance.getNodeByContentId(macAddress, siteId)
    }

    /**
     * Sets ssid onto the device through driver
     *
     * @param device The device
     * @param ssids Wireless array to set
     * @param index The index of the list to set
     * @param completion The callback to return status
     */
    private fun setDeviceSsids(
        device: Device,
        ssids: List<Wireless>,
        index: Int,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // Runs the SSIDs one at a time. The next one starts only from the previous one's success
        // callback, and the first failure ends the run. SSIDs created before that failure stay on
        // the device. An empty list, or an index past the end, reports success at once.
        if (index >= ssids.size) {
            completion(Result.factory.success("setDeviceSsids successfully"))
            return
        }
        val ssid = ssids[index]
        NativeLogger.logCore.logDebug(TAG, "start setDeviceSsids ssid " + ssid.ssidName)
        createDeviceSsid(device, ssid) { result ->
            if (result is Result.Success) {
                val successValue: String = result.successValue
                NativeLogger.logCore.logDebug(
                    TAG,
                    "setDeviceSsids success on $index ${device.macAddress}"
                )
                setDeviceSsids(device, ssids, index + 1, completion)
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logWarning(
                    TAG,
                    "setDeviceSsids failed on $ssid $index ${device.macAddress} $error"
                )
                completion(Result.factory.failure(error))
            }
        }
    }

    /**
     * Calls ntp set api to set data.
     *
     * @param device The device
     * @param dataString The json string to set.
     * @param completion The completion handler
     */
    private fun setNtpDriver(
        device: Device,
        dataString: String,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        // NTP writes look the driver up by MAC only, without the site id that most other writes
        // use.
        val driver: AsyncDriver? = getDriverByMac(device.macAddress)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        driver.writeAsync(
            path = ApiPath.CFG_NTP.accessPath + "?mac=" + device.macAddress,
            data = dataString,
            operation = EditOperation.REPLACE
        ) { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "callNtpSetDriver success with response: $response"
                )
                completion?.invoke(Result.factory.success(response))
            } else {
                val error = (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "callNtpSetDriver failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
    }

    private fun buildHttpClient(endPoint: ApiRequest): OkHttpClient {
        // Builds a per-request client from the shared lazy client. newBuilder keeps the base
        // client's connection pool and dispatcher while adding session handling for this endpoint.
        // All four timeouts use the same value. For example, timeoutSeconds = 30 gives 30 s each
        // for connect, write and read, and the whole call is also capped at 30 s.
        return okHttpClient.value.newBuilder()
            .authenticator(SessionAuthenticator(endPoint))
            .addInterceptor(SessionInterceptor(endPoint))
            .addNetworkInterceptor(RequestInterceptor(endPoint))
            .connectTimeout(endPoint.timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(endPoint.timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(endPoint.timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .callTimeout(endPoint.timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .build()
    }

    /**
     * Delete device ssid names
     * @param device delete ssid from which device
     * @param ssidNames ssid names to delete
     * @param index from which ssid to delete
     * @param completion callback for success or failed
     */
    private fun deleteDeviceSsids(
        device: Device,
        ssidNames: List<String>,
        index: Int,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // Deletes one name at a time, moving on only after the previous delete succeeds. The first
        // failure stops the run, and the names already deleted are not restored. An empty list
        // succeeds without any request.
        if (index >= ssidNames.size) {
            completion(Result.factory.success("deleteDeviceSsids successfully"))
            return
        }
        val ssidName = ssidNames[index]
        NativeLogger.logCore.logInfo(
            TAG,
            "IncrementalUpdateSsidsExceptMgmtSsid deleteDeviceSsids ssidName $ssidName"
        )
        deleteDeviceSsid(
            device, ssidName
        ) { result ->
            if (result is Result.Success) {
                val successValue: String = result.successValue
                NativeLogger.logCore.logDebug(
                    TAG,
                    "deleteDeviceSsids success with " + device.macAddress + ", ssidName = " + ssidName + " " + successValue
                )
                deleteDeviceSsids(device, ssidNames, index + 1, completion)
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "deleteDeviceSsids failed with " + device.macAddress + ", error " + error
                )
                completion(Result.factory.failure(error))
            }
        }
    }

    /**
     * Gets the node by device mac address without siteId.
     *
     * @param macAddress device's mac address.
     * @return The node if found, null otherwise.
     */
    fun getNodeByMacAddress(macAddress: String): Node? {
        NativeLogger.logCore.logDebug(
            TAG,
            "try getting node with macAddress $macAddress only"
        )
        return NodeManager.instance.getNodeByMac(macAddress)
    }

    /**
     * Sets the SSID onto the device excluding the management SSID.
     *
     * @param device The device to set the SSID on.
     * @param mgmtSsidName The name of the management SSID.
     * @param siteWirelessList The array of site wireless networks.
     * @param deviceWirelessList The array of device wireless networks.
     * @param completion The callback function to be called upon completion.
     */
    fun setSsidsExceptMgmtSsid(
        device: Device,
        mgmtSsidName: String,
        siteWirelessList: List<Wireless>,
        deviceWirelessList: List<Wireless>,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // The first list is what gets created and the second is what gets deleted. Creation always
        // runs before deletion. If any creation fails, nothing is deleted.
        val (first, second) = SiteUtil.diffWirelessConfigs(
            mgmtSsidName,
            siteWirelessList, deviceWirelessList
        )
        // With nothing to create, the delete pass still runs, so SSIDs absent from the site list
        // are still removed.
        if (first.isEmpty()) {
            //nothing to set, only delete:
            deleteDeviceSsidNames(device, second, completion)
        } else {
            setDeviceSsidsFromList(
                device, first
            ) { result ->
                if (result is Result.Success) {
                    val message: String = result.successValue
                    NativeLogger.logCore.logInfo(
                        TAG,
                        "IncrementalUpdateSsidsExceptMgmtSsid setDeviceSsids success with msg $message"
                    )
                    deleteDeviceSsidNames(device, second, completion)
                } else {
                    val error: Exception =
                        (result as Result.Failure).failureError
                    NativeLogger.logCore.logWarning(
                        TAG,
                        "IncrementalUpdateSsidsExceptMgmtSsid setDeviceSsids failed for device " + device.macAddress + ", error " + error
                    )
                    completion(Result.factory.failure(error))
                }
            }
        }
    }

    /**
     * Incrementally updates the SSIDs on the device except for the management SSID.
     *
     * @param device The device to update the SSIDs on.
     * @param mgmtSsidName The name of the management SSID.
     * @param siteWireless The array of site wireless networks.
     * @param completion The callback function to be called upon completion.
     */
    fun incrementalUpdateSsidsExceptMgmtSsid(
        device: Device,
        mgmtSsidName: String,
        siteWireless: List<Wireless>,
        completion: (Result<String, Exception>) -> Unit
    ) {
        NativeLogger.logCore.logInfo(
            TAG,
            "incrementalUpdateSsidsExceptMgmtSsid mgmtSsidName $mgmtSsidName"
        )
        //step1: get device ssids
        getSsids(
            device.macAddress
        ) { result ->
            if (result is Result.Success) {
                val deviceWireless: List<Wireless> = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "incrementalUpdateSsidsExceptMgmtSsid getSsidNames success"
                )
                // set ssids
                setSsidsExceptMgmtSsid(
                    device, mgmtSsidName, siteWireless, deviceWireless, completion
                )
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "incrementalUpdateSsidsExceptMgmtSsid getSsidNames failed with " + device.macAddress + ", error " + error
                )
                completion(Result.factory.failure(error))
            }
        }
    }

    /**
     * Sets the credentials for a device.
     *
     * @param device The device to set the credentials for.
     * @param credential The credential to set or delete.
     * @param deleteCredential A boolean indicating whether to delete the credentials.
     * @param completion The callback to handle the result of the operation.
     */
    fun operateDeviceCredential(
        device: Device, credential: CredentialStore,
        deleteCredential: Boolean = false,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        // The driver is looked up by MAC and site id. A null site id is passed on as an empty
        // string.
        val driver: AsyncDriver? = getDriverByMacAndSite(device.macAddress, device.siteId ?: "")
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        //compare with exist cache:
        var oldPassword: String = ""
        // oldPassword is filled only when this is not a delete, the cached record is valid, and
        // its user name matches the requested one. In every other case it stays empty, and the
        // plain set payload is built below.
        if(!deleteCredential) {
            val deviceCredential: CredentialRecord =
                CredentialManager.getInstance().getDeviceCredential(
                    device.macAddress, device.getNodeType(),
                    device.siteId ?: ""
                )
            if (deviceCredential.isValid){
                if (deviceCredential.getCredential(CredentialOption.UserName)
                    == credential.getCredential(CredentialOption.UserName)
                ) {
                    oldPassword = deviceCredential.getCredential(CredentialOption.Password) ?: ""
                }
                NativeLogger.logCore.logVerbose(TAG, "operateDeviceCredential ${credential.getCredential(CredentialOption.UserName)}, password: \"***\"" )
            } else {
                NativeLogger.logCore.logDebug(TAG, "operateDeviceCredential deviceCredential not exist")
            }
        }

        // This shortcut applies only to CBS32 devices. If the cached password for the same user
        // equals the requested one, it reports success without any request. The stored value is
        // never written when a delete is requested, because oldPassword stays empty in that case.
        if (device.isCBS32 && oldPassword.isNotEmpty() &&
            credential.getCredential(CredentialOption.Password) == oldPassword) {
            completion?.invoke(Result.factory.success("Password already updated"))
            return
        }
        val apiPath: String = ApiPath.CFG_CREDENTIAL.accessPath
        val dataString: String =
            if (deleteCredential) {
                credential.basicDeleteXMLParams() ?: ""
            } else if (device.isCBS32 && oldPassword.isNotEmpty()) {
                NativeLogger.logCore.logVerbose(TAG, "operateDeviceCredential isCBS32, ${device.hostname} old password: \"***\"")
                credential.buildPasswordChangeXml(oldPassword) ?: ""
            } else {
                NativeLogger.logCore.logDebug(TAG, "operateDeviceCredential is Not CBS32 or Not Update Password, ${device.hostname}")
                credential.basicXMLParams() ?: ""
            }
        val method: EditOperation = EditOperation.REPLACE
        val params: MutableMap<String, Any> = mutableMapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        ParamUtils.merge(params, credential.basicJSONParams())
        // XML-capable devices receive the XML body. The JSON map, with the user fields merged in,
        // is sent only to the other devices.
        val jsonParams = if (device.isSupportXML) dataString else params.toJsonString()
        driver.writeAsync(
            path = apiPath, data = jsonParams,
            operation = if (deleteCredential) EditOperation.DELETE else method
        ) { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logVerbose(
                    TAG,
                    "setDeviceCredential deleteCredential:$deleteCredential success with response: $response"
                )
                completion?.invoke(Result.factory.success(response))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "setDeviceCredential deleteCredential:$deleteCredential failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
    }

    /**
     * Reboots the given device.
     * @param device the device associated with the node.
     * @param isForFirmwareUpdate a boolean indicating whether the reboot is for a firmware update, default value is false.
     * @param completion a closure to be called upon completion of the operation, with a [Result] parameter of type [String] or an [Exception].
     */
    fun reboot(
        device: Device,
        isForFirmwareUpdate: Boolean = false,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val dataString: String =
            SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
                SwitchTeslaXmlPostGenerator.SectionField(
                    "Reload",
                    SwitchTeslaXmlPostGenerator.Action.Set
                ),
                "UnitList",
                SwitchTeslaXmlPostGenerator.generateEntrys(
                    "UnitEntry",
                    listOf(
                        listOf(
                            SwitchTeslaXmlPostGenerator.TagField(
                                "unitID",
                                "0"
                            )
                        )
                    )
                )
            )
        // isRebootForFirmware reaches the device only in the JSON body. The XML body is the same
        // for every reboot and always names unit 0.
        val params: Map<String, Any> = mapOf(
            "isRebootForFirmware" to isForFirmwareUpdate,
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        val jsonParams = if (device.isSupportXML) dataString else params.toJsonString()
        val apiPath: String = ApiPath.OP_REBOOT.accessPath + "?mac=" + device.macAddress
        driver.operationAsync(
            apiPath,
            jsonParams
        ) { result ->
            completion?.invoke(result)
        }
    }

    /**
     * 设置设备的根设备
     *
     * @param device 要设置根设备的设备
     * @param rootDevice 根设备
     */
    fun setRootDevice(device: Device, rootDevice: Device) {
        // Registers the device as an indirect node reached through rootDevice.
        NodeManager.instance.registerIndirectNode(device, tenantId = "", rootDevice)
    }

    /**
     * 删除设备的节点缓存
     *
     * @param device 删除设备的节点缓存
     */
    fun deleteNodeCache(device: Device) {
        // Nothing is removed here directly. The device is registered again as a node of its own.
        NodeManager.instance.registerDeviceAsNode(device, tenantId = "")
    }

    /**
     * 从给定文件恢复设备配置
     * @param device the device associated with the node.
     * @param fileInfo 文件信息
     * @param completion A completion handler that is called with the error that occurred during the restore operation, or null if the operation was successful.
     */
    fun restoreConfig(
        device: Device,
        fileInfo: FileInfo,
        completion: (Exception?) -> Unit
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion(DeviceDriverError.DriverNotFound.exception)
            return
        }
        val apiPath: String = ApiPath.OP_RESTORE.accessPath + "?mac=" + device.macAddress
        // The restore always sends JSON, even to XML-capable devices. The completion receives null
        // on success and the error otherwise.
        val params: Map<String, Any> = mapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false),
            "url" to fileInfo.filePath,
            "file-name" to fileInfo.fileName,
            "file-size" to fileInfo.fileSize
        )
        driver.operationAsync(
            apiPath,
            params.toJsonString()
        ) { result ->
            if (result is Result.Success) {
                completion(null)
            } else {
                completion((result as Result.Failure).failureError)
            }
        }
    }

    /**
     * Saves a backup configuration for a given device.
     * @param backupConfig the backup configuration to save.
     * @param device the device to save the backup configuration for.
     * @param configResp the backup configuration response string.
     * @param completion the completion block to call with the result of the operation.
     */
    fun saveBackupConfig(
        backupConfig: BackupConfig, device: Device, configResp: String,
        completion: ((Result<BackupConfig, Exception>) -> Unit)?
    ) {
        // Access points are treated as XML here even when isSupportXML is false. This flag picks
        // both the file name and how the backup is written.
        val isXML: Boolean = device.isAccessPoint || device.isSupportXML
        val filePath: String =
            BackupConfigFiles.buildBackupFileName(device.macAddress, isXML)
        // The file name is set on the config before the upload, so the uploaded record refers to
        // the file written next.
        backupConfig.fileName = filePath
        //need to save before committing:
        BackupConfigFiles.writeBackup(configResp, filePath, isXML)
        repository.value.upload(backupConfig, completion)
    }

    /**
     * Persists the configuration of a device by making an operation request.
     * @param device the device to persist the configuration for.
     * @param completion a closure to be executed upon completion, with an optional result containing a string or an exception.
     */
    fun persistConfig(
        device: Device,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        persistConfigWithRetry(device, 0, completion)
    }

    /**
     * Persists the configuration of a device by making an operation request.
     * @param device the device to persist the configuration for.
     * @param retryTimes the number of retries already made.
     * @param completion a closure to be executed upon completion, with an optional result containing a string or an exception.
     */
    fun persistConfigWithRetry(
        device: Device, retryTimes: Int,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.OP_PERSIST.accessPath + "?mac=" + device.macAddress
        // XML devices send this FileCopy body. Others send only the isOldFirmware flag as JSON.
        var dataString: String =
            SwitchTeslaXmlPostGenerator.generateXmlParamsWithTags(
                SwitchTeslaXmlPostGenerator.SectionField(
                    "FileCopy",
                    SwitchTeslaXmlPostGenerator.Action.Set
                ),
                listOf(
                    SwitchTeslaXmlPostGenerator.TagField("srcLocation", "1"),
                    SwitchTeslaXmlPostGenerator.TagField("srcFileType", "2"),
                    SwitchTeslaXmlPostGenerator.TagField("destLocation", "1"),
                    SwitchTeslaXmlPostGenerator.TagField("destFileType", "3")
                )
            )
        val params: Map<String, Any> = mutableMapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        dataString = if (device.isSupportXML) dataString else params.toJsonString()
        val maxRetryTimes = 3
        val retryIntervalInMs = 15000L
        driver.operationAsync(
            apiPath,
            dataString
        ) { result ->
            if (result is Result.Failure && retryTimes < maxRetryTimes) {
                // retry after a pause without blocking the callback thread
                Thread {
                    Thread.sleep(retryIntervalInMs)
                    persistConfigWithRetry(device, retryTimes + 1, completion)
                }.start()
            } else {
                completion?.invoke(result)
            }
        }
    }

    /**
     * Sets the credential of a device.
     * @param device the device to set the credential for.
     * @param credential the credential to set.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun setDeviceCredential(device: Device, credential: CredentialStore, completion: ((Result<String, Exception>) -> Unit)?) {
        operateDeviceCredential(
            device, credential,
            deleteCredential = false,
            completion = completion
        )
    }

    /**
     * Sets the DNS settings of a device.
     * @param device the device to set the DNS for.
     * @param dns the DNS settings to use for the device.
     * @param completion a closure to be executed upon completion, with an optional result containing a string or an exception.
     */
    fun setDeviceDns(
        device: Device, dns: DNS,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.CFG_DNS.accessPath
        val apParams: MutableMap<String, Any> = mutableMapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        ParamUtils.merge(apParams, dns.getApDriverSetParams())
        var params: Map<*, *> = apParams
        // Only access points get the isOldFirmware flag merged with the AP parameters. Other JSON
        // devices are sent dns.dnsSetParams alone, and XML devices get the switch string.
        if (!device.isAccessPoint) {
            params = dns.getDnsSetParams()
        }
        val dataString: String =
            if (device.isSupportXML) dns.getSwitchDriverSetParamsString() else params.toJsonString()
        val method: EditOperation = EditOperation.REPLACE
        driver.writeAsync(
            path = apiPath, data = dataString, operation = method
        ) { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "setDeviceDNS success with response: $response"
                )
                completion?.invoke(Result.factory.success(response))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "setDeviceDNS failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
    }

    /**
     * Sets the hostname of a device.
     * @param device the device to set the hostname for.
     * @param hostname the new hostname for the device.
     * @param completion an optional closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun setDeviceHostName(
        device: Device, hostname: String,
        completion: ((Result<String, Exception>) -> Unit)? = null
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        // JSONObject.quote escapes the hostname, so quotes or backslashes in it cannot break the
        // JSON. For example, a"b is written as "a\"b". isOldFirmware is written as a bare
        // true/false literal.
        val jsonString: String = """
            {
                "isOldFirmware": ${device.firmwareVersion?.isOldApFirmware() ?: false},
                "new" : {
                    "hostname" : ${JSONObject.quote(hostname)}
                }
            }
        """.trimIndent()
        print(jsonString)
        val xmlString: String =
            SwitchTeslaXmlPostGenerator.generateXmlParamsWithTag(
                SwitchTeslaXmlPostGenerator.SectionField(
                    "SystemGlobalSetting",
                    SwitchTeslaXmlPostGenerator.Action.Set
                ),
                SwitchTeslaXmlPostGenerator.TagField(
                    "systemName",
                    hostname
                )
            )
        val dataString: String = if (device.isSupportXML) xmlString else jsonString
        val method: EditOperation = EditOperation.REPLACE
        // The MAC is uppercased in the query here, and getDeviceHostName reads with the same form.
        driver.writeAsync(
            path = ApiPath.CFG_SYS_HOSTNAME.accessPath + "?mac=" + device.macAddress.uppercase(),
            data = dataString,
            operation = method
        ) { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "setDeviceHostName success with response: $response"
                )
                completion?.invoke(Result.factory.success(response))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "setDeviceHostName failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
    }

    /**
     * Sets the NTP settings of a device.
     * @param device the device to set the NTP settings for.
     * @param withNtpList the new list of NTP servers for the device.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun setDeviceNtp(
        device: Device, withNtpList: List<NTP>,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        val params: MutableMap<String, Any> = mutableMapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        ParamUtils.merge(
            params,
            NTP.toApAndCBS220DriverSetParams(withNtpList)
        )
        var dataString: String =
            NTP.toSwitchDriverSetParams(withNtpList)
        // XML devices get the switch NTP string. All others get JSON with isOldFirmware merged
        // into the AP/CBS220 parameters.
        if (!device.isSupportXML) {
            dataString = params.toJsonString()
        }
        setNtpDriver(device, dataString, completion)
    }

    /**
     * set device ssid
     * @param device The device updating the SSIDs on
     * @param ssids SSIDs to set
     * @param completion Returns ssid set status
     */
    fun setDeviceSsidsFromList(
        device: Device,
        ssids: List<Wireless>,
        completion: (Result<String, Exception>) -> Unit
    ) {
        setDeviceSsids(device, ssids, 0, completion)
    }

    /**
     * Sets the timezone of a device.
     * @param device the device to set the timezone for.
     * @param timezone the new timezone for the device.
     * @param completion an optional closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun setDeviceTimezone(
        device: Device, timezone: DeviceTimezone,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.CFG_CLOCK_TIMEZONE.accessPath
        var dataString: String = timezone.getSwitchDriverSetParamsString()
        val params: Map<String, Any> = mapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false),
            "new" to mapOf(
                "timezone" to timezone.toJsonString()
            )
        )
        if (!device.isSupportXML) {
            dataString = params.toJsonString()
        }
        val method: EditOperation = EditOperation.REPLACE
        driver.writeAsync(path = apiPath, data = dataString, operation = method) { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "setDeviceTimezone success with response: $response"
                )
                completion?.invoke(Result.factory.success(response))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "setDeviceTimezone failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
    }

    /**
     * Creates a SSID on the device.
     * @param device the device to create the SSID on.
     * @param ssid the SSID to create.
     * @param editOperation how it is written (CREATE; REPLACE for [updateDeviceSsid]).
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun createDeviceSsid(
        device: Device, ssid: Wireless, editOperation: EditOperation = EditOperation.CREATE,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val params: MutableMap<String, Any> = mutableMapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        // The request body has the form {"isOldFirmware": …, "new": {"items": [driverParams]}},
        // sent with CREATE. Gson writes the array as a JSON array.
        val kvs: MutableMap<String, Any> = mutableMapOf(
            "items" to arrayOf(ssid.driverParams)
        )
        ParamUtils.merge(params,
            mutableMapOf("new" to kvs)
        )
        val apiPath: String = ApiPath.CFG_WLAN.accessPath
        driver.writeAsync(path = apiPath, data = params.toJsonString(), operation = editOperation) { result ->
            completion.invoke(result)
        }
    }

    /**
     * Updates an existing SSID on the device (the one with the same name): the body of
     * [createDeviceSsid], sent with REPLACE.
     */
    fun updateDeviceSsid(device: Device, ssid: Wireless, completion: (Result<String, Exception>) -> Unit) =
        createDeviceSsid(device, ssid, EditOperation.REPLACE, completion)

    /**
     * Uploads a firmware file to the device.
     * @param device the device to upload the firmware file to.
     * @param isMesh whether the firmware is a mesh image.
     * @param fileName the name of the firmware file to upload.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun uploadFirmware(
        device: Device, isMesh: Boolean = false, fileName: String,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.OP_UPGRADE_FIRMWARE.accessPath
        val file: File = FirmwareFiles.getFile(fileName)
        // The image must exist locally. Its size and MD5 are taken from that file and sent along
        // so the device can check what it receives.
        if (!file.exists()) {
            completion(Result.factory.failure(DeviceDriverError.FileNotFound.exception))
            return
        }
        var params: Map<String, Any> = mapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false),
            "fileSize" to file.length(),
            "fileName" to fileName,
            "md5Checksum" to file.computeMd5(),
            "isMeshImage" to isMesh,
            "fileType" to FileType.FirmwareImage.rawValue
        )
        driver.operationAsync(apiPath, params.toJsonString()) { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "uploadFirmware succeed with response $response"
                )
                completion.invoke(Result.factory.success(response))
                // Returns from the lambda only, so a success never falls through to the failure
                // handling below.
                return@operationAsync
            }
            val error: Exception = (result as Result.Failure).failureError
            NativeLogger.logCore.logError(
                TAG,
                "uploadFirmware failed with error $error"
            )
            completion.invoke(Result.factory.failure(error))
        }
    }

    /**
     * Backup the config from device
     * @param device the device to perform backup task
     * @param completion callback for backup result
     */
    fun backupConfig(
        device: Device,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.OP_BACKUP.accessPath + "?mac=" + device.macAddress.uppercase()
        // Response call back
        val callback = { result: Result<String, Exception> ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "Backup config succeed with response: $response"
                )
                completion.invoke(Result.factory.success(response))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logWarning(
                    TAG,
                    "Backup failed with exception: $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
        // Switch is using readAsync() function
        if (device.isSupportXML) {
            driver.readAsync(apiPath, "", completion = callback)
        } else {
            val params: HashMap<String, Boolean> =
                hashMapOf("isOldFirmware" to (device.firmwareVersion?.isOldApFirmware() ?: false))
            driver.operationAsync(apiPath, params.toJsonString(), completion = callback)
        }
    }

    /**
     * Uploads a backup configuration to the cloud.
     * @param backupConfig the backup configuration to upload.
     * @param completion a closure to be executed upon completion, with a result containing the uploaded backup configuration or an exception.
     */
    fun uploadBackupConfig(
        backupConfig: BackupConfig,
        completion: ((Result<BackupConfig, Exception>) -> Unit)?
    ) {
        repository.value.upload(backupConfig, completion)
    }

    /**
     * Deletes a device's credential.
     * @param device the device to delete the credential from.
     * @param credential The credential to delete
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun deleteDeviceCredential(
        device: Device, credential: CredentialStore,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        operateDeviceCredential(
            device,
            credential,
            deleteCredential = true,
            completion = completion
        )
    }

    /**
     * Deletes a SSID's names from a list.
     * @param device the device to delete the SSID names from.
     * @param ssidNames the SSID names to delete.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun deleteDeviceSsidNames(
        device: Device, ssidNames: List<String>,
        completion: (Result<String, Exception>) -> Unit
    ) {
        deleteDeviceSsids(device, ssidNames, 0, completion)
    }

    /**
     * Deletes a SSID from the device.
     * @param device the device to delete the SSID from.
     * @param ssidName the SSID name to delete.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun deleteDeviceSsid(
        device: Device, ssidName: String,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        // The request body has the form {"isOldFirmware": …, "old": {"items": [{"name":
        // ssidName}]}}, sent with DELETE.
        val kvs: MutableMap<String, Any> = mutableMapOf(
            "old" to mutableMapOf(
                "items" to arrayOf(
                    mutableMapOf(
                        "name" to ssidName
                    )
                )
            )
        )
        val params: MutableMap<String, Any> = mutableMapOf(
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        ParamUtils.merge(params, kvs)
        val apiPath: String = ApiPath.CFG_WLAN.accessPath
        val editOperation: EditOperation = EditOperation.DELETE
        driver.writeAsync(
            path = apiPath,
            data = params.toJsonString(),
            operation = editOperation
        ) { result: Result<String, Exception> ->
            completion.invoke(result)
        }
    }

    /**
     * Downloads a file from the device.
     * @param fileName the name of the file to download.
     * @param endPoint the endpoint to download the file from.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun downloadDeviceFile(
        fileName: String, endPoint: ApiRequest,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val client: OkHttpClient = buildHttpClient(endPoint)
        NativeLogger.logCore.logInfo(
            TAG,
            "deviceDownload parameters is " + endPoint.parameters + " fileName is " + fileName
        )
        // Progress values are only logged. The completion is called exactly once, either from the
        // error path or from the completion path.
        downloader.download(fileName, endPoint.buildHeaders(), client, endPoint)
            .throttleFirst(1L, TimeUnit.SECONDS).toFlowable(BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ progress ->
                NativeLogger.logCore.logInfo(
                    TAG,
                    "deviceDownload current progress $progress%"
                )
            }, { error ->
                NativeLogger.logCore.logError(
                    TAG,
                    "deviceDownload failed with error $error"
                )
                // A Throwable that is not an Exception is reported as NetworkError.Unknown,
                // because the completion accepts only Exception.
                if (error is Exception) {
                    completion(Result.factory.failure(error))
                } else {
                    completion(Result.factory.failure(NetworkError.Unknown.exception))
                }
            },
                {
                    NativeLogger.logCore.logInfo(TAG, "deviceDownload successfully")
                    // Success always reports "100", whatever progress was last logged.
                    completion(Result.factory.success("100"))
                })
    }

    /**
     * Downloads a file from the device.
     * @param endPoint the endpoint to download the file from.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun downloadFile(
        endPoint: ApiRequest, completion: (Result<String, Exception>) -> Unit
    ) {
        // Fails before any network call when the endpoint has no credential, so no unauthenticated
        // request is sent.
        if (endPoint.deviceCredential == null) {
            completion.invoke(
                Result.factory.failure(DeviceDriverError.InvalidCredential.exception)
            )
            return
        }
        downloader.sendWithClient(
            endPoint.buildHeaders(), buildHttpClient(endPoint),
            endPoint,
            completion
        )
    }

    /**
     * Uploads a multipart file to the device.
     * @param multipartFormData the data to upload to the device.
     * @param endPoint the endpoint to upload the file to.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun uploadMultipartFile(
        multipartFormData: MultipartBody,
        endPoint: ApiRequest, completion: (Result<String, Exception>) -> Unit
    ) {
        // Fails before any network call when the endpoint has no credential.
        if (endPoint.deviceCredential == null) {
            completion(Result.factory.failure(DeviceDriverError.InvalidCredential.exception))
            return
        }
        downloader.postMultipart(
            endPoint.buildHeaders(), buildHttpClient(endPoint),
            multipartFormData, endPoint, completion
        )
    }

    /**
     * Exports the show tech file from the device.
     * @param device the device to export the show tech file from.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun exportShowTech(
        device: Device, completion: (Result<String, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriverByMac(device.macAddress)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        // A missing site id fails before any request, because the tech-support file name needs it.
        val siteId = device.siteId
        if (siteId == null) {
            NativeLogger.logCore.logWarning(
                TAG,
                "site id is empty"
            )
            completion.invoke(
                Result.factory.failure(DeviceDriverError.Unknown.exception)
            )
            return
        }
        //generate a file name for the file to be saved later
        val filename: String =
            TechSupportFiles.logFileName(
                siteId, device.pid, device.macAddress
            )
        val apiPath: String = ApiPath.OP_SHOW_TECH.accessPath + "?mac=" + device.macAddress
        // The JSON params are built for every device, and XML devices replace them just below.
        val params = mapOf(
            "fileName" to filename,
            "isOldFirmware" to
                    (device.firmwareVersion?.isOldApFirmware() ?: false)
        )
        var paramsStr = params.toJsonString()
        if (device.isSupportXML) {
            paramsStr =
                SwitchTeslaXmlPostGenerator.generateXmlParamsWithTag(
                    SwitchTeslaXmlPostGenerator.SectionField(
                        "ConfigInfoExecute",
                        SwitchTeslaXmlPostGenerator.Action.Set
                    ),
                    SwitchTeslaXmlPostGenerator.TagField("type", "2")
                )
        }
        driver.operationAsync(
            apiPath, paramsStr
        ) { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logDebug(
                    TAG,
                    "exportShowTech success response = $response"
                )
                // Only XML devices have their response body written locally, as UTF-8, under the
                // generated name. For other devices the response is only passed on.
                if (device.isSupportXML) {
                    NativeLogger.logCore.logDebug(
                        TAG,
                        "exportShowTech success saveDataToFile"
                    )
                    FileStorage.saveDataToFile(response.toByteArray(Charsets.UTF_8), filename)
                }
                completion.invoke(Result.factory.success(response))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logWarning(
                    TAG,
                    "exportShowTech fail error: $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
    }

    /**
     * Performs a factory reset on the device.
     * @param device the device to perform the factory reset on.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun factoryReset(
        device: Device,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriverByMac(device.macAddress)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val dataString: String =
            SwitchTeslaXmlPostGenerator.generateXmlParamsWithTag(
                SwitchTeslaXmlPostGenerator.SectionField(
                    "GlobalActions",
                    SwitchTeslaXmlPostGenerator.Action.Set
                ),
                SwitchTeslaXmlPostGenerator.TagField(
                    "factoryDefaultAndReboot",
                    "0"
                )
            )
        // isResetAll is always false in the JSON body. XML devices get the GlobalActions set
        // instead.
        val params: Map<String, Any> =
            mapOf(
                "isOldFirmware" to
                        (device.firmwareVersion?.isOldApFirmware() ?: false), "isResetAll" to false
            )
        val str = if (device.isSupportXML) dataString else params.toJsonString()
        val apiPath: String = ApiPath.OP_FACTORY_RESET.accessPath + "?mac=" + device.macAddress
        driver.operationAsync(
            apiPath,
            str
        ) { result ->
            completion?.invoke(result)
        }
    }

    /**
     * Returns an instance of [OkHttpClient].
     */
    fun getOkHttpClient(): OkHttpClient {
        return okHttpClient.value
    }

    /**
     * Gets the DNS settings of the device.
     * @param macAddress the MAC address of the device.
     * @param completion the completion closure.
     */
    fun getDeviceDns(
        macAddress: String,
        completion: (Result<DNS, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriverByMac(macAddress)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.CFG_DNS.accessPath
        val responseCallback = { result: Result<String, Exception> ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "getDeviceDNS success with response: $response"
                )
                val dns: DNS?
                val responseJSON: JSONObject? = response.toJSONObject()
                // A null DNS can come from a non-JSON response, and that case is reported as
                // SerializationFailed.
                dns = responseJSON?.let { DNS.Builder().fromDriverDic(it).build() }
                if (dns != null) {
                    completion(Result.factory.success(dns))
                } else {
                    completion(Result.factory.failure(DeviceDriverError.SerializationFailed.exception))
                }
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "getDeviceDNS failed with error $error"
                )
                completion(Result.factory.failure(error))
            }
        }
        driver.readAsync(apiPath, completion = responseCallback)
    }

    /**
     * Gets the driver for the specified device.
     *
     * @param device The device to get the driver for.
     * @return The driver for the device, or null if the driver could not be found.
     */
    fun getDriver(device: Device): AsyncDriver? {
        // A null site id is passed on as an empty string.
        return getDriverByMacAndSite(device.macAddress, device.siteId ?: "")
    }

    /**
     * Gets the driver for the specified device MAC address and site ID.
     *
     * @param macAddress The MAC address of the device to get the driver for.
     * @param siteId The site ID of the device to get the driver for.
     * @return The driver for the device, or null if the driver could not be found.
     */
    fun getDriverByMacAndSite(macAddress: String, siteId: String): AsyncDriver? {
        return getNodeWithDevice(macAddress, siteId)?.driver
    }

    /**
     * Gets the driver for the specified device MAC address.
     *
     * @param macAddress The MAC address of the device to get the driver for.
     * @return The driver for the device, or null if the driver could not be found.
     */
    fun getDriverByMac(macAddress: String): AsyncDriver? {
        return getNodeByMacAddress(macAddress)?.driver
    }

    /**
     * Gets the hostname of a device.
     * @param device the device to get the hostname of.
     * @param completion a closure to be executed upon completion, with a result containing a string or an exception.
     */
    fun getDeviceHostName(
        device: Device,
        completion: ((Result<String, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.CFG_SYS_HOSTNAME.accessPath + "?mac=" + device.macAddress.uppercase()
        val responseCallback: (Result<String, Exception>) -> Unit = { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "getDeviceHostNameFromDevice success with response: $response"
                )
                // A non-JSON response or a missing "hostname" is reported as success with an empty
                // string.
                val hostname: String =
                    response.toJSONObject()?.getNullableString("hostname") ?: ""
                completion?.invoke(Result.factory.success(hostname))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "getDeviceHostNameFromDevice failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
        driver.readAsync(apiPath, completion = responseCallback)
    }

    /**
     * Gets the NTP list of a device.
     * @param deviceMac the MAC address of the device to get the NTP list of.
     * @param excludeDefaultNtps whether the default NTP servers are left out of the result.
     * @param completion a closure to be executed upon completion, with a result containing an array of NTP servers or an exception.
     */
    fun getNtpList(
        deviceMac: String, excludeDefaultNtps: Boolean,
        completion: (Result<List<NTP>, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriverByMac(deviceMac)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.CFG_NTP.accessPath + "?mac=" + deviceMac
        val responseCallback = { result: Result<String, Exception> ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "getNTPListFromDevice success with response: $response"
                )
                val json: JSONObject? = response.toJSONObject()
                val serverJSONArray: JSONArray? =
                    json?.getNullableJSONArray("servers")
                val serverDictionaries: List<JSONObject>? =
                    serverJSONArray?.toJSONObjectList()
                // A response that is not JSON, or that has no "servers" array, is reported as
                // SerializationFailed rather than as an empty list.
                if (serverDictionaries != null) {
                    val ntpList: List<NTP> = NTP.fromDriverParamsList(serverDictionaries)
                    // Default servers are removed by equality with NTP.defaultNtps. The order of
                    // the remaining entries is kept.
                    if (excludeDefaultNtps) {
                        val ntps = ntpList.filter { obj: NTP ->
                            !NTP.defaultNtps.contains(
                                obj
                            )
                        }
                        completion(Result.factory.success(ntps))
                    } else {
                        completion(Result.factory.success(ntpList))
                    }
                } else {
                    NativeLogger.logCore.logInfo(
                        TAG, "serialization failed"
                    )
                    completion(Result.factory.failure(DeviceDriverError.SerializationFailed.exception))
                }
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "getNTPListFromDevice failed with error $error"
                )
                completion(Result.factory.failure(error))
            }
        }
        driver.readAsync(apiPath, completion = responseCallback)
    }

    /**
     * Gets the SSIDs of a device.
     * @param macAddress the MAC address of the device to get the SSIDs of.
     * @param completion a closure to be executed upon completion, with a result containing an array of Wireless objects or an exception.
     */
    fun getSsids(
        macAddress: String,
        completion: ((Result<List<Wireless>, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriverByMac(macAddress)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.CFG_WLAN.accessPath + "?mac=" + macAddress.uppercase()
        val responseCallback: (Result<String, Exception>) -> Unit = { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "get ssids success with response: $response"
                )
                // A non-JSON response, or one without "items", yields an empty list reported as
                // success, not a failure.
                val json: JSONObject? = response.toJSONObject()
                val items: JSONArray? = json?.optJSONArray("items")
                val ssids: MutableList<Wireless> = ArrayList()
                if (items != null) {
                    for (i in 0 until items.length()) {
                        ssids.add(
                            Wireless.Builder().fromJsonObject(items.get(i) as JSONObject).build()
                        )
                    }
                }
                completion?.invoke(Result.factory.success(ssids))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "get ssids failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
        driver.readAsync(apiPath, completion = responseCallback)
    }

    /**
     * Gets the timezone of a device.
     * @param macAddress the MAC address of the device to get the timezone of.
     * @param completion a closure to be executed upon completion, with a result containing a DeviceTimezone object or an exception.
     */
    fun getDeviceTimezone(
        macAddress: String,
        completion: ((Result<DeviceTimezone, Exception>) -> Unit)?
    ) {
        val driver: AsyncDriver? = getDriverByMac(macAddress)
        if (driver == null) {
            completion?.invoke(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.CFG_CLOCK_TIMEZONE.accessPath
        val responseCallback: (Result<String, Exception>) -> Unit = { result ->
            if (result is Result.Success) {
                val response: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "getDeviceTimezone success with response: $response"
                )
                // A response that is not JSON is reported as NotSupport, not as a serialization
                // failure.
                val json: JSONObject? = response.toJSONObject()
                if (json != null) {
                    val timezone: DeviceTimezone =
                        DeviceTimezone.fromJSONObject(json)
                    completion?.invoke(Result.factory.success(timezone))
                } else {
                    NativeLogger.logCore.logError(
                        TAG,
                        "getDeviceTimezone response is not json"
                    )
                    completion?.invoke(
                        Result.factory.failure(DeviceDriverError.NotSupport.exception)
                    )
                }
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "getDeviceTimezone failed with error $error"
                )
                completion?.invoke(Result.factory.failure(error))
            }
        }
        driver.readAsync(apiPath, completion = responseCallback)
    }

    /** Gets the firmware version of a device.
     * @param device The device
     * @param completion the completion block to get the firmware version
     */
    fun getFirmwareVersion(
        device: Device,
        completion: (Result<FirmwareVersion, Exception>) -> Unit
    ) {
        val driver: AsyncDriver? = getDriver(device)
        if (driver == null) {
            completion(Result.factory.failure(DeviceDriverError.DriverNotFound.exception))
            return
        }
        val apiPath: String = ApiPath.STATE_FIRMWARE_VERSION.accessPath
        val responseCallback = { result: Result<String, Exception> ->
            if (result is Result.Success) {
                val version: String = result.successValue
                NativeLogger.logCore.logInfo(
                    TAG,
                    "getFirmwareVersion success with get version $version"
                )
                // The raw response text is used directly as the version string, without any JSON
                // parsing.
                val firmwareVersion: FirmwareVersion =
                    FirmwareVersion.Builder().version(version).build()
                completion.invoke(Result.factory.success(firmwareVersion))
            } else {
                val error: Exception =
                    (result as Result.Failure).failureError
                NativeLogger.logCore.logError(
                    TAG,
                    "getFirmwareVersion failed with error $error"
                )
                completion.invoke(Result.factory.failure(error))
            }
        }
        driver.readAsync(apiPath, completion = responseCallback)
    }

    /**
     * Forces the lazy repository to be created on first call.
     */
    fun getRepository() = repository.value
}
