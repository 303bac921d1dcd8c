package app.session

import app.result.Result
import com.beltaro.features.device.model.ApConfiguration
import com.beltaro.features.device.model.BackupConfig
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceDeployState
import com.beltaro.features.device.model.SwitchConfiguration
import io.realm.Realm
import repository.ObjectRepository

/**
 * Local store of devices, their saved AP / switch configurations and config backups.
 * Device lookups key on "macAddress", site lookups on "siteId". Device, ApConfiguration and
 * SwitchConfiguration have no primary key, so a create-or-update removes the row with the same
 * key before the new one is written.
 */
class DeviceRepository : ObjectRepository() {

    private fun byMac(macAddress: String) = hashMapOf<String, Any>("macAddress" to macAddress)

    private fun bySite(siteId: String) = hashMapOf<String, Any>("siteId" to siteId)

    /**
     * Blocking lookup; null when no device has this MAC address.
     */
    fun findDevice(macAddress: String): Device? =
        findFirstSync(Device::class.java, byMac(macAddress))

    /**
     * Asynchronous lookup; success carries null when no device has this MAC address.
     */
    fun withDevice(macAddress: String, completion: (Result<Device?, Exception>) -> Unit) {
        findFirstAsync(Device::class.java, byMac(macAddress), completion)
    }

    /**
     * Keys are stored field names; String and Boolean values are matched.
     */
    fun queryDevices(filters: HashMap<String, Any>, completion: (Result<List<Device>, Exception>) -> Unit) {
        getObjects(Device::class.java, filters, 0, completion)
    }

    /**
     * Blocking; a null filter returns every stored device.
     */
    fun listDevices(filter: HashMap<String, Any>?): List<Device> =
        getObjectsSync(Device::class.java, filter ?: hashMapOf())

    fun getDevicesBySite(siteId: String): List<Device> =
        getObjectsSync(Device::class.java, bySite(siteId))

    /**
     * The first device of the site that is marked as master AP.
     */
    fun localMasterAp(siteId: String): Device? =
        findFirstSync(Device::class.java, hashMapOf("siteId" to siteId, "isMasterAp" to true))

    fun getDeviceWithDeployState(siteId: String, deployState: DeviceDeployState): Device? =
        findFirstSync(Device::class.java, hashMapOf("siteId" to siteId, "deployState" to deployState.rawValue))

    /**
     * Creates the device, replacing any stored device with the same MAC address.
     */
    fun addDevice(device: Device, completion: (Result<Device, Exception>) -> Unit) {
        deleteObjects(Device::class.java, byMac(device.macAddress), null)
        createObject(device, completion)
    }

    /**
     * Creates every device of the list, replacing stored devices with the same MAC addresses.
     */
    fun saveDeviceList(devices: List<Device>, completion: (Result<List<Device>, Exception>) -> Unit) {
        devices.forEach { deleteObjects(Device::class.java, byMac(it.macAddress), null) }
        createOrUpdateList(devices, completion)
    }

    /**
     * Replaces the stored device with the same MAC address; fails with DatabaseRecordNotFound
     * when there is none.
     */
    fun updateDevice(device: Device, completion: (Result<Device, Exception>) -> Unit) {
        deleteObject(Device::class.java, byMac(device.macAddress)) { result ->
            when (result) {
                is Result.Success -> createObject(device, completion)
                is Result.Failure -> completion(Result.failure(result.failureError))
            }
        }
    }

    /**
     * Runs action on the stored device inside a write transaction.
     */
    fun updateDevice(
        macAddress: String,
        action: (Device, Realm) -> Unit,
        onResult: ((Result<Boolean, Exception>) -> Unit)?
    ) {
        updateObjects(Device::class.java, byMac(macAddress), action, onResult)
    }

    fun deleteDeviceById(macAddress: String, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        deleteObject(Device::class.java, byMac(macAddress), completion)
    }

    fun deleteAllDevicesForSite(siteId: String) {
        deleteObjects(Device::class.java, bySite(siteId), null)
    }

    fun deleteApConfigBySite(siteId: String, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        deleteObject(ApConfiguration::class.java, bySite(siteId), completion)
    }

    fun deleteSwitchConfigByMac(macAddress: String, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        deleteObject(SwitchConfiguration::class.java, byMac(macAddress), completion)
    }

    fun getApConfiguration(siteId: String): ApConfiguration? =
        findFirstSync(ApConfiguration::class.java, bySite(siteId))

    fun getSwitchConfigs(siteId: String): List<SwitchConfiguration> =
        getObjectsSync(SwitchConfiguration::class.java, bySite(siteId))

    /**
     * Stores the site's AP configuration, replacing the one stored for the same site.
     */
    fun createOrUpdateApConfig(apConfig: ApConfiguration, completion: (Result<ApConfiguration, Exception>) -> Unit) {
        deleteObjects(ApConfiguration::class.java, bySite(apConfig.siteId), null)
        createObject(apConfig, completion)
    }

    /**
     * Stores a switch configuration, replacing the one stored for the same switch MAC address.
     */
    fun createOrUpdateSwitchConfig(
        switchConfig: SwitchConfiguration,
        completion: (Result<SwitchConfiguration, Exception>) -> Unit
    ) {
        deleteObjects(SwitchConfiguration::class.java, byMac(switchConfig.macAddress), null)
        createObject(switchConfig, completion)
    }

    /**
     * Drops the AP and switch configurations stored for the site; its devices stay.
     */
    fun clearDevices(siteId: String) {
        deleteObjects(ApConfiguration::class.java, bySite(siteId), null)
        deleteObjects(SwitchConfiguration::class.java, bySite(siteId), null)
    }

    /**
     * Saves the backup record in the local database (by its id).
     */
    fun upload(backupConfig: BackupConfig, completion: ((Result<BackupConfig, Exception>) -> Unit)?) {
        saveObject(backupConfig, completion)
    }
}
