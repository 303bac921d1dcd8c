/*
 * Bridges calls from the React Native JavaScript side into local device records, stored
 * credentials, backup files, telemetry and live device operations, settling a Promise for each
 * call. A typical call looks up the device by MAC address in the lazily created DeviceRepository
 * (localService), rejects with DatabaseRecordNotFound when no record exists, and otherwise
 * forwards to the shared DeviceServices.instance. The answer then comes back either through
 * defaultResultProcess, which maps an AppResult onto resolve or reject, or through a dedicated
 * callback object that holds the promise and settles it later. Credential calls go straight to
 * CredentialManager. Backup file calls go to BackupConfigFiles. Telemetry calls go to
 * TelemetryManager.
 */
package com.beltaro.service.device

import clients.ClientRepository
import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.CredentialType
import device.serial.ContentRules
import app.session.DeviceRepository
import app.result.Result as AppResult
import resources.StringResources
import app.util.BackupConfigFiles
import storage.prefs.StorageUtils
import cisco.api.HeaderName
import cisco.api.UrlScheme
import com.beltaro.MainApplication
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.extension.encodedBase64
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.dal.dataService.BaseDataService
import com.beltaro.dal.dataService.network.SecureHttpClients
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.ApToolAction
import com.beltaro.features.device.model.BackupConfig
import com.beltaro.features.device.model.Client
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceDeployState
import com.beltaro.features.device.model.MacFilterData
import com.beltaro.features.device.model.MacFilterType
import com.beltaro.features.device.model.Port
import com.dravifen.CiscoLogger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import okhttp3.Headers
import okhttp3.Request
import org.json.JSONException
import java.io.IOException

/**
 * Native module exposed to JavaScript; the React context is passed unchanged to BaseDataService.
 */
class DeviceDataService(reactContext: ReactApplicationContext) : BaseDataService(reactContext) {
    /**
     * React Native registers the module under this returned string, so JavaScript reaches these
     * methods through that exact name; renaming it breaks every JS caller.
     */
    override fun getName(): String {
        return "DeviceDataService"
    }

    /**
     * Built on first access with Kotlin's default synchronized lazy, then shared by every method
     * of this module instance for all local lookups, queries and deletes.
     */
    val localService: DeviceRepository by lazy {
        DeviceRepository()
    }

    /**
     * Shared adapter for the lambda-style DeviceServices calls below: a Success resolves through
     * the resolveValid extension with its successValue, and a Failure rejects with its
     * failureError. It is internal so callback classes in this module can reuse it.
     */
    internal fun defaultResultProcess(result: AppResult<Any, Exception>, promise: Promise) {
        when (result) {
            is AppResult.Success -> {
                promise.resolveValid(result.successValue)
            }
            is AppResult.Failure -> {
                promise.reject(result.failureError)
            }
        }
    }

    @ReactMethod
    fun createBackupConfig(backupConfigObj: ReadableMap, promise: Promise) {
        // The JS map is turned into a BackupConfig before upload; the upload outcome reaches
        // JavaScript only through BackupConfigResolver, which holds the promise.
        val backupConfig = BackupConfig.Builder().buildFromReadableMap(backupConfigObj).build()
        val services = DeviceServices.instance
        services.uploadBackupConfig(backupConfig, BackupConfigResolver(promise))
    }

    @ReactMethod
    fun saveBackupConfigWithContent(backupConfigObj: ReadableMap, macAddress: String,
                                    configResp: String, promise: Promise) {
        val backupConfig = BackupConfig.Builder().buildFromReadableMap(backupConfigObj).build()
        // The backup is tied to the device stored locally under this MAC; when no record exists
        // the promise is rejected and the service is never called.
        val device = localService.findDevice(macAddress)
        if (device != null) {
            val services = DeviceServices.instance
            services.saveBackupConfig(backupConfig, device, configResp, BackupConfigCallback(promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun backupConfigs(macAddress: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            val services = DeviceServices.instance
            // Starts a backup of the stored device; StringResultCallback2 owns settling the
            // promise with the string outcome.
            services.backupConfig(device, StringResultCallback2(promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getBackupConfig(id: String, promise: Promise) {
        // The record id is the only query condition; findFirstSync runs synchronously, so the
        // promise is settled before this method returns.
        val backupConfigMap = hashMapOf<String, Any>("id" to id)
        val backupConfigs = localService.findFirstSync(BackupConfig::class.java, backupConfigMap)
        if (backupConfigs == null) {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            return
        } else {
            promise.resolveValid(backupConfigs)
        }
    }

    @ReactMethod
    fun removeBackupConfig(id: String, promise: Promise) {
        val backupConfigMap = hashMapOf<String, Any>("id" to id)
        // delete relative file
        val configs = localService.findFirstSync(BackupConfig::class.java, backupConfigMap)
        // The backup file is deleted only when a record with this id was found, but the record
        // delete below runs in every case, and its boolean outcome alone settles the promise.
        if (configs != null) {
            BackupConfigFiles.deleteBackup(configs.fileName)
        }
        localService.deleteObject(BackupConfig::class.java, backupConfigMap,
                BooleanResultCallback(promise))
    }

    @ReactMethod
    fun cleanBackups(siteId: String, macAddress: String, promise: Promise) {
        // The same siteId and deviceId conditions are used both to collect records for file
        // deletion and to delete the records themselves.
        val backupConfigMap = hashMapOf<String, Any>("siteId" to siteId,
                "deviceId" to macAddress)
        // BackupFilesDeleteCallback receives the matching records and the promise; the record
        // delete on the next line receives the same promise through BooleanCallback.
        localService.getObjects(BackupConfig::class.java, backupConfigMap, completion = BackupFilesDeleteCallback(promise))
        localService.deleteObjects(BackupConfig::class.java, backupConfigMap, BooleanCallback(promise))
    }

    @ReactMethod
    fun getBackupConfigList(siteId: String, deviceId: String, promise: Promise) {
        val backupConfigMap = hashMapOf<String, Any>("siteId" to siteId,
                "deviceId" to deviceId)
        // Lists backups for one site and device pair; SortedBackupConfigCallback receives the raw
        // query result and settles the promise.
        localService.getObjects(BackupConfig::class.java, backupConfigMap, completion = SortedBackupConfigCallback(promise))
    }

    @ReactMethod
    fun getBackupConfigFilePath(filename: String, promise: Promise) {
        val targetFile = BackupConfigFiles.getBackupFile(filename)
        // Resolves with the path returned for the file name without checking here whether the file
        // exists.
        promise.resolve(targetFile.absolutePath)
    }

    @ReactMethod
    fun getBackupConfigFileSize(filename: String, promise: Promise) {
        val targetFile = BackupConfigFiles.getBackupFile(filename)
        // The Long length is converted to Double because numbers cross the bridge to JavaScript as
        // doubles.
        promise.resolve(targetFile.length().toDouble())
    }

    @ReactMethod
    @Throws(IOException::class)
    fun getBackupConfigContent(filename: String, promise: Promise) {
        // A read failure rejects the promise with the IOException.
        try {
            // Resolves with the file content exactly as readBackup returns it.
            promise.resolve(BackupConfigFiles.readBackup(filename))
        } catch (e: IOException) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun createDevice(deviceObj: ReadableMap, promise: Promise) {
        // The device is built purely from the JS map; DeviceJsResolver also receives that device
        // so it can use it when settling the promise.
        val device = Device.Builder().buildFromReadableMap(deviceObj).build()
        localService.addDevice(device,
                DeviceJsResolver(promise, device))
    }

    @ReactMethod
    fun createDeviceList(array: ReadableArray, promise: Promise) {
        val devices = mutableListOf<Device>()
        // One Device is built per array index from 0 to size minus 1; an empty array gives an
        // empty list that is still passed to saveDeviceList.
        for (i in 0 until array.size()) {
            val device = Device.Builder().buildFromReadableMap(array.getMap(i)).build()
            devices.add(device)
        }
        localService.saveDeviceList(devices, DeviceListExistenceResolver(promise))
    }

    @ReactMethod
    fun deleteDevice(macAddress: String, promise: Promise) {
        // The MAC is handed to JobCancelResolver as well as used as the delete key, so the
        // callback knows which device was removed.
        localService.deleteDeviceById(macAddress, JobCancelResolver(macAddress, promise))
    }

    @ReactMethod
    fun deleteApConfig(siteId: String, promise: Promise) {
        // Removes AP configuration by site; BooleanResultResolver settles the promise with the
        // outcome.
        localService.deleteApConfigBySite(siteId, BooleanResultResolver(promise))
    }

    @ReactMethod
    fun deleteSwitchConfig(macAddress: String, promise: Promise) {
        // Switch configuration is removed by MAC; BooleanResultTrueResolver settles the promise.
        localService.deleteSwitchConfigByMac(macAddress, BooleanResultTrueResolver(promise))
    }

    @ReactMethod
    fun getDevice(macAddress: String, promise: Promise) {
        // withDevice passes the lookup result to DeviceResultHandler, which settles the promise,
        // including the case where no device exists.
        localService.withDevice(macAddress, DeviceResultHandler(promise))
    }

    @ReactMethod
    fun updateDevice(deviceObj: ReadableMap, promise: Promise) {
        // The MAC is the key the update is matched on, so a null or empty value rejects before any
        // Device is built or written.
        val macAddress = deviceObj.getString("macAddress")
        if (macAddress.isNullOrEmpty()) {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            return
        }
        val device = Device.Builder().buildFromReadableMap(deviceObj).build()
        localService.updateDevice(device, DeviceResultBooleanHandler(promise))
    }

    /**
     * This method will remove all device from db
     */
    @ReactMethod
    fun removeAll() {
        // Takes no promise, so JavaScript gets no completion or error signal from this delete.
        localService.deleteAll(Device::class.java)
    }

    @ReactMethod
    fun getAllDeployedDevices(promise: Promise) {
        // The deploy state is matched by its rawValue, the form stored in the records; only
        // DEPLOYED devices across all sites are returned.
        val conditions = hashMapOf<String, Any>("deployState" to DeviceDeployState.DEPLOYED.rawValue)
        localService.queryDevices(conditions, DeviceListCallback(promise))
    }

    @ReactMethod
    fun getLocalAllAPCount(siteId: String, promise: Promise) {
        // Resolves with the number of devices getDevicesBySite returns for the site, which is zero
        // when the site has none.
        val size = localService.getDevicesBySite(siteId).size
        promise.resolve(size)
    }

    @ReactMethod
    fun getDeployedDevices(siteId: String, promise: Promise) {
        val conditions = hashMapOf<String, Any>("siteId" to siteId,
                "deployState" to DeviceDeployState.DEPLOYED.rawValue)
        localService.queryDevices(conditions, DeviceListArrayHandler(promise))
    }

    @ReactMethod
    fun getMasterAP(siteId: String, promise: Promise) {
        // A found master AP is resolved as its JS object map; no result rejects with
        // DeviceDriverError.Unknown rather than resolving null.
        val result = localService.localMasterAp(siteId)
        if (result != null) {
            promise.resolveValid(result.toJsObjectMap())
        } else {
            promise.reject(DeviceDriverError.Unknown.exception)
        }
    }

    @ReactMethod
    fun getScannedDeviceList(siteId: String, promise: Promise) {
        // Scanned devices are those in SCAN deploy state for the site; DEPLOYING and DEPLOYED
        // devices are excluded.
        val conditions = hashMapOf<String, Any>("siteId" to siteId,
                "deployState" to DeviceDeployState.SCAN.rawValue)
        localService.queryDevices(conditions, DeviceListArrayResolver(promise))
    }

    @ReactMethod
    fun getAllStateDeviceList(siteId: String, promise: Promise) {
        // Only the site is used as a condition, so devices in every deploy state are returned.
        val conditions = hashMapOf<String, Any>("siteId" to siteId)
        localService.queryDevices(conditions, DeviceListArrayCallback(promise))
    }

    @ReactMethod
    fun setDeviceHostNameToLocal(macAddress: String, hostName: String, promise: Promise) {
        // HostnameUpdater applies the new host name to the stored record only; no device is
        // contacted here.
        localService.updateDevice(macAddress, HostnameUpdater(hostName), BooleanResultHandler(promise))
    }

    @ReactMethod
    fun getLocalDevicesByMacList(macList: ReadableArray, promise: Promise) {
        // The JS array becomes plain Java objects; only String entries are kept as MACs, so ["AA",
        // 5, null] yields ["AA"].
        val conditions = macList.toArrayList()
        val macAddresses = mutableListOf<String>()
        for (o in conditions) {
            if (o is String) macAddresses.add(o)
        }
        // All stored devices are loaded and filtered in memory, so output order follows
        // listDevices rather than macList, and a MAC listed twice still yields one entry.
        val devices = localService.listDevices(null)
        val result = Arguments.createArray()
        for (device in devices) {
            if (macAddresses.contains(device.macAddress)) {
                result.pushMap(device.toJsObjectMap())
            }
        }
        // Resolves with an empty array when no stored device matches.
        promise.resolve(result)
    }

    @ReactMethod
    fun updateDeviceIsUsingSiteNetworkConfigToLocal(macAddress: String, isUseSiteNetworkConfig: Boolean, promise: Promise) {
        // Only the stored flag changes; BooleanResponseHandler reports the outcome.
        localService.updateDevice(macAddress,
                UseSiteNetworkConfigUpdater(isUseSiteNetworkConfig),
                BooleanResponseHandler(promise))
    }

    @ReactMethod
    fun getDeployingDeviceList(promise: Promise) {
        // DEPLOYING devices are collected across all sites, since no siteId condition is set.
        val params = hashMapOf<String, Any>("deployState" to DeviceDeployState.DEPLOYING.rawValue)
        localService.queryDevices(params, DeviceArrayHandler(promise))
    }

    @ReactMethod
    fun deleteDeviceCredential(deviceObjc: ReadableMap, userName: String, promise: Promise) {
        val device = Device.Builder().buildFromReadableMap(deviceObjc).build()
        // Delete reuses the credential path with an empty password and isDelete set to true; the
        // device comes from the JS map, not from the database.
        operateDeviceCredential(device, userName, "", true, promise)
    }

    @ReactMethod
    fun setDeviceCredential(macAddress: String, userName: String, password: String, promise: Promise) {
        // Unlike setDeviceCredentialWithDevice, this variant requires a stored record and rejects
        // when none exists.
        val device = localService.findDevice(macAddress)
        if (device != null) {
            operateDeviceCredential(device, userName, password, false, promise)
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun setDeviceCredentialWithDevice(deviceObjc: ReadableMap, userName: String, password: String,
                                      promise: Promise) {
        // The device is built from the JS map, so this works for devices with no local record.
        val device = Device.Builder().buildFromReadableMap(deviceObjc).build()
        operateDeviceCredential(device, userName, password, false, promise)
    }

    @ReactMethod
    fun createDeviceCredential(macAddress: String, siteId: String, deviceType: String, username: String,
                               password: String, promise: Promise) {
        // Maps the JS type string onto NodeType by linear rawValue match; a string that matches no
        // value, such as "xyz", leaves Unknown, and the credential is then looked up under that
        // type.
        var nodeType = NodeType.Unknown
        for (type in NodeType.values()) {
            if (type.rawValue == deviceType) {
                nodeType = type
                break
            }
        }
        // The credential is keyed by MAC, node type and site; both values are written and the
        // promise resolves true with no check on the writes.
        val credential = CredentialManager.getInstance().getDeviceCredential(macAddress, nodeType, siteId)
        credential.set(username, CredentialOption.UserName)
        credential.set(password, CredentialOption.Password)
        promise.resolve(true)
    }

    @ReactMethod
    fun getDeviceCredential(macAddress: String, siteId: String, deviceType: String, promise: Promise) {
        var nodeType = NodeType.Unknown
        for (type in NodeType.values()) {
            if (type.rawValue == deviceType) {
                nodeType = type
                break
            }
        }
        val credential = CredentialManager.getInstance().getDeviceCredential(macAddress, nodeType, siteId)
        // Only an existing credential is returned, as a map with macAddress, username and
        // password; otherwise the promise is rejected with CredentialNotExist.
        if (credential.exists()) {
            val username = credential.get(CredentialOption.UserName)
            val password = credential.get(CredentialOption.Password)
            val map = Arguments.createMap()
            map.putString("macAddress", macAddress)
            map.putString("username", username)
            map.putString("password", password)
            promise.resolve(map)
        } else {
            promise.reject(DeviceDriverError.CredentialNotExist.exception)
        }
    }

    @ReactMethod
    fun resetDeviceCredentialUsingSites(siteId: String, macAddress: String, promise: Promise) {
        val credentialManager = CredentialManager.getInstance()
        // The site's Session credential is the source to push; when it does not exist the promise
        // resolves false instead of rejecting, and the database is never read.
        val siteCredential = credentialManager.getSiteCredential(siteId, CredentialType.Session)
        if (!siteCredential.exists()) {
            promise.resolve(false)
            return
        }
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // The device credential uses the node type of the stored record;
            // CredentialCheckCallback receives both credentials along with the promise once the
            // site credential is sent to the device.
            val deviceCredential = credentialManager.getDeviceCredential(macAddress, device.getNodeType(), siteId)
            DeviceServices.instance.setDeviceCredential(device, siteCredential,
                    CredentialCheckCallback(siteCredential, deviceCredential, promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun updateDeviceCredentialUsingSites(siteId: String, macAddress: String, promise: Promise) {
        val credentialManager = CredentialManager.getInstance()
        // Here the device lookup comes first, so a missing record rejects even when the site
        // credential is absent, which is the opposite order from resetDeviceCredentialUsingSites.
        val device = localService.findDevice(macAddress)
        if (device != null) {
            val siteCredential = credentialManager.getSiteCredential(siteId, CredentialType.Session)
            if (siteCredential.exists()) {
                val deviceCredential = credentialManager.getDeviceCredential(macAddress, device.getNodeType(), siteId)
                val username = siteCredential.get(CredentialOption.UserName)
                val password = siteCredential.get(CredentialOption.Password)
                // The site values are copied only into a device credential that already exists,
                // and only when both site values are non-null; otherwise the promise resolves
                // false and nothing is written.
                if (username != null && password != null && deviceCredential.exists()) {
                    deviceCredential.set(username, CredentialOption.UserName)
                    deviceCredential.set(password, CredentialOption.Password)
                    promise.resolve(true)
                } else {
                    promise.resolve(false)
                }
            } else {
                promise.resolve(false)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun shouldNotConfigSwitchCredential(macAddress: String, siteId: String, promise: Promise) {
        // no stored credential: don't configure
        val deviceCredential = CredentialManager.getInstance().getDeviceCredential(macAddress, NodeType.Switch, siteId)
        if (!deviceCredential.exists()) {
            promise.resolveValid(false)
            return
        }
        // stored credential is the default one: don't configure
        val deviceUserName = deviceCredential.get(CredentialOption.UserName)
        val deviceUserPwd = deviceCredential.get(CredentialOption.Password)
        // Both values must equal the ContentRules defaults to skip configuration; a default user
        // name with any other password still resolves true.
        if (deviceUserName == ContentRules.defaultUserName() && deviceUserPwd == ContentRules.defaultPassword()) {
            promise.resolveValid(false)
            return
        }
        // stored credential is not the default one: configure
        promise.resolveValid(true)
    }

    @ReactMethod
    fun setDeviceHostName(macAddress: String, hostName: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // The hostname is set on the device through the service, and its AppResult is relayed
            // by defaultResultProcess.
            DeviceServices.instance.setDeviceHostName(device, hostName) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getDeviceHostName(macAddress: String, promise: Promise) {
        // Besides the promise, HostNameLookupCallback receives this module instance.
        localService.withDevice(macAddress, HostNameLookupCallback(promise, this@DeviceDataService))
    }

    @ReactMethod
    fun getInterfacePoeList(switchMac: String, promise: Promise) {
        // The stored switch record is passed to PoeListLookupCallback, which settles the promise.
        localService.withDevice(switchMac, PoeListLookupCallback(promise))
    }

    @ReactMethod
    fun getInterfacePoeInfo(switchMac: String, interfaceName: String, promise: Promise) {
        // The interface name travels with the callback so it can select that interface's PoE data.
        localService.withDevice(switchMac, InterfacePoeInfoLookupCallback(promise, interfaceName))
    }

    @ReactMethod
    fun getFirmwareVersion(macAddress: String, promise: Promise) {
        localService.withDevice(macAddress, FirmwareVersionLookupCallback(promise))
    }

    @ReactMethod
    fun getInterferers(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        // isCachedData travels with the callback; the lookup itself is the same for cached and
        // live requests.
        localService.withDevice(apMacAddress, InterferersLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun getDeviceInterferers(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        localService.withDevice(apMacAddress,
                DeviceInterferersLookupCallback(promise, isCachedData)
        )
    }

    @ReactMethod
    fun getRogueAPNeighbours(deviceMacAddress: String, apMacAddress: String, promise: Promise) {
        // Two MACs are involved: deviceMacAddress selects the stored device, and apMacAddress is
        // handed to the callback.
        localService.withDevice(deviceMacAddress, RogueApNeighboursLookupCallback(promise, apMacAddress))
    }

    @ReactMethod
    fun getTopApplication(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        localService.withDevice(apMacAddress, TopApplicationLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun getAllApplication(apMacAddress: String, promise: Promise) {
        localService.withDevice(apMacAddress, DeviceAvcInfoCallback(promise))
    }

    @ReactMethod
    fun getAllApRogueDetection(apMac: String, promise: Promise) {
        // No local lookup happens here; the AP MAC goes straight to the service, and
        // MapResultCallback settles the promise.
        DeviceServices.instance.getAllApRogueDetection(apMac, MapResultCallback(promise))
    }

    @ReactMethod
    fun getAPViewPerformance(macAddress: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            DeviceServices.instance.getAPViewPerformance(device) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getAPGeneralInfo(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        localService.withDevice(apMacAddress, APGeneralInfoLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun getAPWLanRadios(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        localService.withDevice(apMacAddress, ApRadiosLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun getDeviceRogueAPs(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        localService.withDevice(apMacAddress, RogueNeighboursLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun getClientList(apMacAddress: String, isForSite: Boolean, isCachedData: Boolean, promise: Promise) {
        val device = localService.findDevice(apMacAddress)
        if (device != null) {
            // isCachedData is given both to the service call and to ClientListHandler.
            DeviceServices.instance.getClientList(device, isForSite, isCachedData, ClientListHandler(isCachedData, promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getClientDetail(apMacAddress: String, clientMacAddress: String, isCachedData: Boolean, promise: Promise) {
        localService.withDevice(apMacAddress, ClientDetailLookupCallback(promise, clientMacAddress, isCachedData))
    }

    @ReactMethod
    fun getAPRadiusConfig(apMac: String, promise: Promise) {
        // The MAC alone is passed to the service without a local record check, so a missing device
        // is reported only by the service result.
        DeviceServices.instance.getAPRadiusConfig(apMac) {
            this.defaultResultProcess(it, promise)
        }
    }

    @ReactMethod
    fun getAPCredentialExpiryConfig(macAddress: String, promise: Promise) {
        DeviceServices.instance.getAPCredentialExpiryConfig(macAddress) {
            this.defaultResultProcess(it, promise)
        }
    }

    @ReactMethod
    fun factoryReset(macAddress: String, promise: Promise) {
        // FactoryResetCallback receives this module instance besides the promise.
        localService.withDevice(macAddress, FactoryResetCallback(promise, this))
    }

    @ReactMethod
    fun checkMeshSyncStatus(apMacAddress: String, promise: Promise) {
        val device = localService.findDevice(apMacAddress)
        if (device != null) {
            DeviceServices.instance.checkMeshSyncStatus(device) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getConnectedDevice(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        val device = localService.findDevice(apMacAddress)
        if (device != null) {
            // The count arrives through IntegerResultHandler rather than defaultResultProcess.
            DeviceServices.instance.getConnectedDeviceCount(device, isCachedData, IntegerResultHandler(promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getClientTopApps(apMacAddress: String, clientMacAddress: String, isCachedData: Boolean, promise: Promise) {
        localService.withDevice(apMacAddress, ClientTopAppsLookupCallback(promise, clientMacAddress, isCachedData))
    }

    @ReactMethod
    fun isMacAddressInBlackList(apMacAddress: String, macAddressToCheck: String, promise: Promise) {
        // Blacklist and whitelist checks share one private helper and differ only in the
        // MacFilterType passed.
        isMacAddressInMacFilterList(apMacAddress, macAddressToCheck, MacFilterType.BlackList, promise)
    }

    @ReactMethod
    fun isMacAddressInWhiteList(apMacAddress: String, macAddressToCheck: String, promise: Promise) {
        isMacAddressInMacFilterList(apMacAddress, macAddressToCheck, MacFilterType.WhiteList, promise)
    }

    @ReactMethod
    fun getBlockedClientsWithCacheIfHave(macAddress: String, isCachedData: Boolean, promise: Promise) {
        // BlockedClientsLookupCallback receives this module, whose
        // getBlockedClientsFromMacFilterDataList turns filter entries into Client objects.
        localService.withDevice(macAddress, BlockedClientsLookupCallback(promise, isCachedData, this@DeviceDataService))
    }

    @ReactMethod
    fun addMacAddressToBlackList(apMacAddress: String, macAddressToAdd: String, promise: Promise) {
        addMacAddressToMacFilterList(apMacAddress, macAddressToAdd, MacFilterType.BlackList, promise)
    }

    @ReactMethod
    fun addMacAddressToWhiteList(apMacAddress: String, macAddressToAdd: String, promise: Promise) {
        addMacAddressToMacFilterList(apMacAddress, macAddressToAdd, MacFilterType.WhiteList, promise)
    }

    @ReactMethod
    fun removeMacAddressFromMacFilterList(apMacAddress: String, macAddressToRemove: String, promise: Promise) {
        val device = localService.findDevice(apMacAddress)
        if (device != null) {
            // Removal is keyed by the MAC alone; no filter type is passed, unlike the add and
            // check paths.
            DeviceServices.instance.removeMacAddressFromMacFilterByMac(device, macAddressToRemove, StringResultCallback(promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun saveDeviceCredential(siteId: String, deviceId: String,
                             username: String, password: String, promise: Promise) {
        val device = localService.findDevice(deviceId)
        if (device != null) {
            // Credentials are saved under the stored device's MAC and node type with the siteId
            // supplied by JavaScript.
            saveDeviceCredentialNative(device, siteId, username, password, promise)
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun saveDeviceCredentialWithDevice(deviceObjc: ReadableMap, username: String,
                                       password: String, promise: Promise) {
        val device = Device.Builder().buildFromReadableMap(deviceObjc).build()
        // The site comes from the JS map; a null siteId is logged and resolves false instead of
        // rejecting, and nothing is saved.
        val siteId = device.siteId
        if (siteId != null) {
            saveDeviceCredentialNative(device, siteId, username, password, promise)
        } else {
            CiscoLogger.logDebug(DeviceDataService::class.java.simpleName, "saveDeviceCredential siteid is empty")
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun markPasswordAutoGenerated(macAddress: String, isPwdAutoGenerated: Boolean, promise: Promise) {
        // PwdAutoGenerateHandler receives this module, the MAC and the new flag, and settles the
        // promise once the lookup completes.
        localService.withDevice(macAddress, PwdAutoGenerateHandler(promise, this,
                macAddress, isPwdAutoGenerated))
    }

    @ReactMethod
    fun isPasswordAutoGenerated(macAddress: String, promise: Promise) {
        // The stored flag is read back through PwdAutoGeneratedResultHandler.
        localService.withDevice(macAddress, PwdAutoGeneratedResultHandler(promise))
    }

    @ReactMethod
    fun removeDeviceCredentialIfExist(macAddress: String, deviceType: String, siteId: String, promise: Promise) {
        var nodeType = NodeType.Unknown
        for (type in NodeType.values()) {
            if (type.rawValue == deviceType) {
                nodeType = type
                break
            }
        }
        val credential = CredentialManager.getInstance().getDeviceCredential(macAddress, nodeType, siteId)
        if (credential.exists()) {
            // Deletion happens only for an existing credential, but the promise resolves true
            // either way, so JavaScript cannot tell whether anything was removed.
            credential.delete()
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun clearTeslaCredentialSessionId(siteId: String, deviceId: String, promise: Promise) {
        // The node type is fixed to Switch regardless of the device, and only the session id is
        // overwritten with an empty string; user name and password are left as stored.
        val nodeType = NodeType.Switch
        val credentialManager = CredentialManager.getInstance()
        val credential = credentialManager.getDeviceCredential(deviceId, nodeType, siteId)
        credential.set("", CredentialOption.SessionId)
        promise.resolve(true)
    }

    @ReactMethod
    fun updateRogueAP(apMacAddress: String, macAddress: String, type: String, promise: Promise) {
        // The rogue AP's MAC and new type travel with RogueApTypeHandler, which also receives this
        // module.
        localService.withDevice(apMacAddress, RogueApTypeHandler(promise,
                type, macAddress, this))
    }

    @ReactMethod
    fun saveRunningConfiguration(macAddress: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            saveRunningConfigurationNative(device, promise)
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun saveRunningConfigurationWithDevice(deviceObjc: ReadableMap, promise: Promise) {
        val device = Device.Builder().buildFromReadableMap(deviceObjc).build()
        // The device is built from the JS map, so saving the running configuration does not need a
        // stored record.
        saveRunningConfigurationNative(device, promise)
    }

    @ReactMethod
    fun getRogueAPs(apMacAddress: String, isCachedData: Boolean, promise: Promise) {
        // RogueAPFetcher receives the promise and the cache flag for the stored AP.
        localService.withDevice(apMacAddress, RogueAPFetcher(promise, isCachedData))
    }

    @ReactMethod
    fun getWlcFirmwareVersion(apMacAddress: String, promise: Promise) {
        // The stored device is handed to DeviceFirmwareCallback, which settles the promise.
        localService.withDevice(apMacAddress, DeviceFirmwareCallback(promise))
    }

    @ReactMethod
    fun getWlcMacAddress(siteId: String, promise: Promise) {
        val preference = StorageUtils(MainApplication.appContext)
        // The preference key is the site id followed by "_wlcMacAddress", so site "s1" reads
        // "s1_wlcMacAddress"; the second argument is passed to get together with the key.
        val wlcMacAddress = preference.get("${siteId}_wlcMacAddress",
                "0E:FF:FF:FF:00:01")
        CiscoLogger.logDebug(DeviceDataService::class.java.simpleName, "getWlcMacAddress $wlcMacAddress")
        // The value read is logged and then resolved as a plain string.
        promise.resolve(wlcMacAddress)
    }

    /**
     * The default for isForFirmwareUpdate only helps Kotlin callers; the bridge sees the JVM
     * method with all three parameters, so JavaScript must pass the flag.
     */
    @ReactMethod
    fun reboot(macAddress: String, isForFirmwareUpdate: Boolean = false, promise: Promise) {
        localService.withDevice(macAddress, DeviceRebootCallback(promise, isForFirmwareUpdate,
                this@DeviceDataService))
    }

    @ReactMethod
    fun saveMasterApCredential(siteId: String, username: String, password: String, promise: Promise) {
        // One master AP credential exists per site; the verbose log masks the password.
        val masterApCredential = CredentialManager.getInstance().getMasterApDeviceCredential(siteId)
        CiscoLogger.logVerbose(DeviceDataService::class.java.simpleName,
                "saveMasterApCredential $siteId username: $username, password: \"***\"")
        masterApCredential.set(username, CredentialOption.UserName)
        masterApCredential.set(password, CredentialOption.Password)
        promise.resolve(true)
    }

    @ReactMethod
    fun sendPwdAgingExpiredTelemetry(siteId: String, deviceId: String, isExpired: Boolean) {
        // Takes no promise, so JavaScript gets no completion signal; the same holds for the two
        // telemetry methods below.
        TelemetryManager.instance.sendPwdAgingExpiredTelemetry(siteId, deviceId, isExpired)
    }

    @ReactMethod
    fun sendPwdWillExpireTelemetry(siteId: String, deviceId: String, isExpireSoon: Boolean, expiryDays: Int) {
        TelemetryManager.instance.sendPwdAgingWillExpireSoonTelemetry(siteId, deviceId, isExpireSoon, expiryDays)
    }

    @ReactMethod
    fun sendRogueAPTelemetry(siteId: String, deviceId: String, deviceName: String, count: Int) {
        TelemetryManager.instance.sendRogueAPDetectTelemetry(siteId, deviceId, deviceName, count)
    }

    @ReactMethod
    fun sendConfigurationMismatchTelemetry(siteId: String, isMismatch: Boolean, promise: Promise) {
        // Resolves true right after handing the event to TelemetryManager, whatever happens to the
        // send.
        TelemetryManager.instance.sendConfigurationMismatchTelemetry(siteId, isMismatch)
        promise.resolve(true)
    }

    @ReactMethod
    fun sendDevicesPendingDeploymentTelemetry(siteId: String) {
        // Devices still in SCAN state for the site are counted as pending deployment;
        // NotificationStatusCallback gets only the siteId, and no promise is involved.
        val conditions = hashMapOf<String, Any>("siteId" to siteId,
                "deployState" to DeviceDeployState.SCAN.rawValue)
        localService.queryDevices(conditions,
                NotificationStatusCallback(siteId))
    }

    @ReactMethod
    fun isDeviceFirmwareNeedUpdateByNotification(macAddress: String, promise: Promise) {
        // DeviceNotificationCheckCallback receives this module together with the promise.
        localService.withDevice(macAddress, DeviceNotificationCheckCallback(promise, this))
    }

    @ReactMethod
    fun getPowerUsageInfo(switchMac: String, isCachedData: Boolean, promise: Promise) {
        // Switch power usage is fetched for the stored record through PowerUsageFetcher, which
        // also receives the cache flag.
        localService.withDevice(switchMac, PowerUsageFetcher(promise, isCachedData))
    }

    @ReactMethod
    fun validateBrownFieldAccessPointCredential(ipAddress: String, username: String, password: String,
                                                promise: Promise) {
        // Builds a Basic authorization value from "username:password" encoded by the encodedBase64
        // extension; a colon inside the user name would change how the pair is split.
        val authorization = "Basic " + "$username:$password".encodedBase64()
        val headersBuilder = Headers.Builder()
        headersBuilder.add(HeaderName.AUTHENTICATION.value, authorization)
        val url = UrlScheme.HTTPS.value + ipAddress + "/screens/preframeset.html"
        val requestBuilder = Request.Builder()
        val headers = headersBuilder.build()
        requestBuilder.headers(headers)
        val request = requestBuilder.url(url).build()
        val client = SecureHttpClients.createDefaultBuilder()
                .hostnameVerifier(SecureHttpClients.AcceptAllHostnameVerifier())
                .sslSocketFactory(SecureHttpClients.trustAllSocketFactory(), SecureHttpClients.TrustAllManager())
                .build()
        // OkHttp's enqueue runs the request off the calling thread; the callback receives the
        // headers, builder, URL and client so it can settle the promise or issue further requests
        // with the same setup.
        client.newCall(request).enqueue(ValidateCredentialCallback(promise, headers, requestBuilder, url, client))
    }

    @ReactMethod
    fun validateCredential(deviceObj: ReadableMap, userName: String, password: String, promise: Promise) {
        val device = Device.Builder().buildFromReadableMap(deviceObj).build()
        // isAccessPoint on the device built from the JS map chooses between the AP validation path
        // and the general device path; both report through defaultResultProcess.
        if (device.isAccessPoint) {
            DeviceServices.instance.validateApCredential(device, userName, password) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            DeviceServices.instance.validateDeviceCredential(device, userName, password) {
                this.defaultResultProcess(it, promise)
            }
        }
    }

    @ReactMethod
    fun enableMeshAbility(apMacAddress: String, promise: Promise) {
        val device = localService.findDevice(apMacAddress)
        if (device != null) {
            // Passing true to the mesh global config setter is what enables mesh on the stored AP.
            DeviceServices.instance.setAPMeshGlobalConfig(device, true) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun blinkApLED(apMac: String, targetApMac: String, promise: Promise) {
        // Both MACs go to executeApTool unchanged with the BlinkLed action; no local record is
        // checked.
        DeviceServices.instance.executeApTool(apMac, targetApMac, ApToolAction.BlinkLed) {
            this.defaultResultProcess(it, promise)
        }
    }

    @ReactMethod
    fun factoryDefaultSlaveAp(apMac: String, targetApMac: String, promise: Promise) {
        // Uses the same AP tool path as blinkApLED, only with the FactoryDefault action.
        DeviceServices.instance.executeApTool(apMac, targetApMac, ApToolAction.FactoryDefault) {
            this.defaultResultProcess(it, promise)
        }
    }

    @ReactMethod
    fun deleteAllDeviceConfig(siteId: String, promise: Promise) {
        // The delete runs synchronously and the promise resolves true afterward; no failure path
        // is reported to JavaScript.
        localService.deleteAllDevicesForSite(siteId)
        promise.resolve(true)
    }

    @ReactMethod
    fun getDeviceDns(macAddress: String, promise: Promise) {
        // DNS is fetched by MAC through the service without a local record check.
        DeviceServices.instance.getDeviceDns(macAddress) { this.defaultResultProcess(it, promise) }
    }

    @ReactMethod
    fun getNtpList(macAddress: String, isFilterDefault: Boolean, promise: Promise) {
        // isFilterDefault is forwarded unchanged to the service.
        DeviceServices.instance.getNtpList(macAddress, isFilterDefault) { this.defaultResultProcess(it, promise) }
    }

    @ReactMethod
    fun getSsidList(macAddress: String, promise: Promise) {
        DeviceServices.instance.getSsids(macAddress) { this.defaultResultProcess(it, promise) }
    }

    @ReactMethod
    fun getTimeZone(macAddress: String, promise: Promise) {
        // Unlike its neighbours, the timezone result is settled by DeviceTimezoneCallback instead
        // of defaultResultProcess.
        DeviceServices.instance.getDeviceTimezone(macAddress, DeviceTimezoneCallback(promise))
    }

    @ReactMethod
    fun getMeshConnectionInfo(meshMacAddress: String, isCachedData: Boolean, promise: Promise) {
        // MeshConnectionLookupCallback receives the promise and the cache flag for the stored mesh
        // device.
        localService.withDevice(meshMacAddress, MeshConnectionLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun blinkSwitchLED(macAddress: String, unitID: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // unitID is forwarded so the service can select one unit of the switch.
            DeviceServices.instance.blinkLed(device, unitID) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }

    }

    @ReactMethod
    fun getCDPNeighbourList(macAddress: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // CDP neighbours are fetched for the whole stored switch and relayed through
            // defaultResultProcess.
            DeviceServices.instance.getCdpNeighbours(device) {
                defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getLLDPNeighbourList(macAddress: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // This getLldpNeighbours call takes a lambda, while getPortLLDPNeighbour uses a
            // callback object to narrow the result to one port.
            DeviceServices.instance.getLldpNeighbours(device) {
                defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getInterfaceConnectionInfo(switchMac: String, isCachedData: Boolean, promise: Promise) {
        // Interface connection data is fetched for the stored switch with the cache flag.
        localService.withDevice(switchMac,
                InterfaceConnectionsLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun getPortUtilization(switchMac: String, portName: String, isCachedData: Boolean, promise: Promise) {
        val device = localService.findDevice(switchMac)
        if (device != null) {
            // Fetches utilization for all ports; PortByNameCallback picks out the entry for
            // portName.
            DeviceServices.instance.getPortUtilizationList(device, isCachedData,
                    PortByNameCallback(promise, portName))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getVLANList(macAddress: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            DeviceServices.instance.getVlanList(device) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getDomainName(macAddress: String, promise: Promise) {
        DeviceServices.instance.getDefaultDomainName(macAddress) { this.defaultResultProcess(it, promise) }
    }

    @ReactMethod
    fun getEastmanPwdExpiry(macAddress: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            DeviceServices.instance.getEastmanPwdExpiry(device) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getActivePortList(macAddress: String, isCachedData: Boolean, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // Active, full and single-port requests all call getPortList; only the callback
            // differs, and here PortUpFilterHandler receives the full list.
            DeviceServices.instance.getPortList(device, isCachedData,
                    PortUpFilterHandler(promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getPortList(macAddress: String, isCachedData: Boolean, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // PortListCallback receives the full port list for the stored switch.
            DeviceServices.instance.getPortList(device, isCachedData,
                    PortListCallback(promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getPortDetail(macAddress: String, portName: String, isCachedData: Boolean, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // PortNameCallback receives the same list and the port name to pick out.
            DeviceServices.instance.getPortList(device, isCachedData,
                    PortNameCallback(promise, portName))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getPortLLDPNeighbour(macAddress: String, portName: String, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // LldpNeighbourCallback gets the port name so the full neighbour result can be
            // narrowed to that port.
            DeviceServices.instance.getLldpNeighbours(device,
                    LldpNeighbourCallback(promise, portName))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getSwitchStackInfo(macAddress: String, isCachedData: Boolean, promise: Promise) {
        val device = localService.findDevice(macAddress)
        if (device != null) {
            // Stack information for the stored switch is passed to SwitchStackListCallback.
            DeviceServices.instance.getSwitchStackInfo(device, isCachedData,
                    SwitchStackListCallback(promise))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun setPortModeWithVlanInfo(switchMac: String, portObjc: ReadableMap, promise: Promise) {
        val device = localService.findDevice(switchMac)
        if (device != null) {
            // The port map is parsed only after the device is found, so a missing switch rejects
            // without any parsing; a parse failure surfaces as the declared JSONException.
            val port = Port.fromJsPortModeAndVlanInfoMap(portObjc)
            DeviceServices.instance.setPortModeWithVlanInfo(
                    device, port) { this.defaultResultProcess(it, promise) }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun enablePort(switchMac: String, portName: String, enable: Boolean, promise: Promise) {
        val device = localService.findDevice(switchMac)
        if (device != null) {
            // The port is addressed by name and the enable flag is passed unchanged.
            DeviceServices.instance.setPortEnabled(device,
                    portName, enable) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun getPortModeWithVlanInfo(switchMac: String, portName: String, isCachedData: Boolean, promise: Promise) {
        // Mode and VLAN data for one named port is looked up with the cache flag.
        localService.withDevice(switchMac, PortDetailLookupCallback(promise, isCachedData, portName))
    }

    @ReactMethod
    fun getPortsModeWithVlanInfo(switchMac: String, isCachedData: Boolean, promise: Promise) {
        // The same data for all ports of the stored switch is handled by PortsModeLookupCallback.
        localService.withDevice(switchMac, PortsModeLookupCallback(promise, isCachedData))
    }

    @ReactMethod
    fun factoryResetAllAps(macAddress: String, promise: Promise) {
        // FactoryResetAllApsCallback receives this module with the promise.
        localService.withDevice(macAddress, FactoryResetAllApsCallback(promise, this@DeviceDataService))
    }

    @ReactMethod
    fun createAPRadiusConfig(apMac: String, isAuthRadius: Boolean, radius: ReadableMap, promise: Promise) {
        val device = localService.findDevice(apMac)
        if (device != null) {
            // isAuthRadius and the raw JS radius map go to the service unchanged; create, update
            // and delete share this shape.
            DeviceServices.instance.createAPRadiusConfig(device, isAuthRadius, radius) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun updateAPRadiusConfig(apMac: String, isAuthRadius: Boolean, radius: ReadableMap, promise: Promise) {
        val device = localService.findDevice(apMac)
        if (device != null) {
            DeviceServices.instance.updateAPRadiusConfig(device, isAuthRadius, radius) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    @ReactMethod
    fun deleteAPRadiusConfig(apMac: String, isAuthRadius: Boolean, radius: ReadableMap, promise: Promise) {
        val device = localService.findDevice(apMac)
        if (device != null) {
            DeviceServices.instance.deleteAPRadiusConfig(device, isAuthRadius, radius) {
                this.defaultResultProcess(it, promise)
            }
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    private fun operateDeviceCredential(device: Device, username: String, password: String,
                                        isDelete: Boolean, promise: Promise) {
        // The credential is written under the MAC plus "_tmp", so "AA:BB:CC:DD:EE:FF" becomes
        // "AA:BB:CC:DD:EE:FF_tmp", which keeps it apart from the entry saveDeviceCredentialNative
        // writes under the plain MAC; a null siteId becomes the empty string.
        val tempDeviceIdForAPConfigSetting = device.macAddress + "_tmp"
        val deviceSiteId = device.siteId ?: ""
        val deviceCredential = CredentialManager.getInstance().getDeviceCredential(tempDeviceIdForAPConfigSetting,
                device.getNodeType(), deviceSiteId)
        // User name and password are stored before the service call, because the service receives
        // this credential object rather than the raw strings.
        deviceCredential.set(username, CredentialOption.UserName)
        deviceCredential.set(password, CredentialOption.Password)
        // ReleaseAndProcessHandler receives the temporary credential and this module along with
        // the promise, and the result is reported through it.
        DeviceServices.instance.operateDeviceCredential(device, deviceCredential, isDelete,
                ReleaseAndProcessHandler(deviceCredential, this, promise))
    }

    private fun isMacAddressInMacFilterList(apMacAddress: String, macAddressToCheck: String, filterType: MacFilterType, promise: Promise) {
        val device = localService.findDevice(apMacAddress)
        if (device != null) {
            // MacFilterMatchCallback receives the MAC to check and the filter type, and resolves
            // from the returned filter list.
            DeviceServices.instance.getMacFilterList(device, false,
                    MacFilterMatchCallback(promise, macAddressToCheck, filterType))
        } else {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
        }
    }

    private fun addMacAddressToMacFilterList(apMacAddress: String, macAddressToAdd: String, filterType: MacFilterType, promise: Promise) {
        // Adding uses withDevice rather than findDevice, so the missing-device case is left to
        // MacFilterCallback instead of an immediate reject here.
        localService.withDevice(apMacAddress, MacFilterCallback(promise, macAddressToAdd, filterType))
    }

    private fun saveDeviceCredentialNative(device: Device, siteId: String, username: String,
                                           password: String, promise: Promise) {
        val deviceId = device.macAddress
        // The credential is keyed by the plain MAC, the stored node type and the given site; the
        // log records whether it already existed, never the password.
        val credential = CredentialManager.getInstance().getDeviceCredential(deviceId, device.getNodeType(), siteId)
        CiscoLogger.logVerbose(DeviceDataService::class.java.simpleName,
                "saveDeviceCredential credential.exist ${credential.exists()} $siteId $deviceId $username password: \"***\"")
        credential.set(username, CredentialOption.UserName)
        // Each value is read back right after it is written, only for logging.
        val getUsername = credential.get(CredentialOption.UserName)
        CiscoLogger.logDebug(DeviceDataService::class.java.simpleName,
                "saveDeviceCredential credential.exist get username: $getUsername")
        credential.set(password, CredentialOption.Password)
        val getPassword = credential.get(CredentialOption.Password)
        // the stored password itself is never logged
        val maskedPassword = if (getPassword.isNullOrEmpty()) "" else "***"
        CiscoLogger.logVerbose(DeviceDataService::class.java.simpleName,
                "saveDeviceCredential credential.exist get password: \"$maskedPassword\"")
        // Resolves true with no check on the writes.
        promise.resolve(true)
    }

    private fun saveRunningConfigurationNative(device: Device, promise: Promise) {
        val serviceAction = DeviceServices.instance
        // The device's running configuration is persisted through the service, and
        // ResolveStringCallback settles the promise.
        serviceAction.persistConfig(device, ResolveStringCallback(promise))
    }

    internal fun getBlockedClientsFromMacFilterDataList(macFilterDataList: List<MacFilterData>): MutableList<Client> {
        val clientList = mutableListOf<Client>()
        // Only BlackList entries are kept; for entries [A black, B white, C black] with A known
        // and C unknown, the result is [stored client A, new client C], in input order.
        for (macFilterData in macFilterDataList.filter { it.getFilterType() == MacFilterType.BlackList }) {
            var client = ClientRepository.get(macFilterData.macAddress)
            if (client == null) {
                // An unknown MAC gets a placeholder Client with that MAC and the default host name
                // string resource, so every blacklisted MAC appears in the result.
                client = Client()
                client.macAddress = macFilterData.macAddress
                client.hostName = MainApplication.appContext.getString(StringResources.defaultClientHostName)
            }
            clientList.add(client)
        }
        return clientList
    }

    val success = "success"
}
