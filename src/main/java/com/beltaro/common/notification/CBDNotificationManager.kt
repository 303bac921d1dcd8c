package com.beltaro.common.notification

import app.database2.RealmManager
import app.database2.RealmRepository
import app.notification.ConfigurationMismatchMapper
import app.notification.CredentialRequiredMapper
import app.notification.DeviceOfflineMapper
import app.notification.DevicesPendingDeploymentMapper
import app.notification.FirmwareUpgradeMapper
import app.notification.NotificationType
import app.notification.PwdAgingExpiredMapper
import app.notification.PwdAgingWillExpireSoonMapper
import app.notification.RogueAPDetectedMapper
import app.notification.Severity
import app.notification.Telemetry
import app.notification.TelemetryMapper
import app.notification.TelemetryState
import app.notification.WebServiceDisabledMapper
import app.result.Result
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.FirmwareVersion
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import io.realm.Realm
import io.realm.Sort
import java.util.Date
import repository.ObjectRepository

/**
 * Keeps notification states in the Realm database, built from incoming telemetry by the registered
 * mappers, and answers site and device queries over them. Every query method opens its own Realm,
 * runs the completion synchronously inside it, and hands back detached copies. Writes go through
 * the shared repository, and each successful write signals observers through postUpdateEvent.
 */
class CBDNotificationManager {

    companion object {
        /**
         * Lazy singleton, so the handler list is built once, on first access.
         */
        val instance by lazy { CBDNotificationManager() }
    }

    private var store: RealmRepository = RealmRepository.getInstance()
    private var dispatcher: ObjectRepository = ObjectRepository()
    /**
     * Registration order is the order in which handleTelemetry tries the mappers. Every matching
     * mapper is applied, not just the first.
     */
    private var handlers = mutableListOf<TelemetryMapper>()

    /**
     * Builds a severity histogram from the stored level values. For example, two states at one
     * level and one at another give counts of 2 and 1, and an empty list gives an empty map.
     */
    private fun countByLevel(result: List<CBDNotificationState>): MutableMap<Severity, Int> {
        return hashMapOf<Severity, Int>().apply {
            result.forEach { state ->
                val lvl = Severity.values().first { it.rawValue == state.level }
                put(lvl, getOrDefault(lvl, 0) + 1)
            }
        }
    }

    /* Init handlers to handle all of the following states */
    init {
        // This runs after the property initializers above it, so handlers already exists here.
        // Moving this init block above that declaration would leave it uninitialized.
        registerHandlers()
    }

    private fun registerHandlers() {
        handlers.add(DeviceOfflineMapper())
        handlers.add(RogueAPDetectedMapper())
        handlers.add(FirmwareUpgradeMapper())
        handlers.add(WebServiceDisabledMapper())
        handlers.add(CredentialRequiredMapper())
        handlers.add(DevicesPendingDeploymentMapper())
        handlers.add(ConfigurationMismatchMapper())
        handlers.add(PwdAgingWillExpireSoonMapper())
        handlers.add(PwdAgingExpiredMapper())
    }

    /**
     * Returns every state for the site, including VERBOSE ones and both pending and non-pending
     * ones, with the latest modifiedDate first.
     */
    fun getNotificationStates(siteId: String, completion: (Result<List<CBDNotificationState>, Exception>) -> Unit) {
        // use closes the Realm after completion returns. The copyFromRealm results stay readable
        // after the close; managed objects would not.
        RealmManager.openRealm().use { realm ->
            try {
                val query = realm.where(CBDNotificationState::class.java)
                query.equalTo("siteId", siteId)
                // modifiedDate is stored as millisecond text (see handleTelemetry), so this sort
                // compares strings. That ordering is only chronological while the timestamps have
                // the same number of digits.
                query.sort("modifiedDate", Sort.DESCENDING)
                val result = realm.copyFromRealm(query.findAll())
                completion(Result.success(result))
            } catch (error: Exception) {
                completion(Result.failure(error))
            }
        }
    }

    fun getDeviceLevelCounts(deviceId: String, isPending: Boolean, completion: (Result<MutableMap<Severity, Int>, Exception>) -> Unit) {
        RealmManager.openRealm().use { realm ->
            try {
                val query = realm.where(CBDNotificationState::class.java)
                // Counts only states of this device whose level is not VERBOSE and whose isPending
                // flag equals the argument.
                query.equalTo("deviceId", deviceId).notEqualTo("level", Severity.VERBOSE.rawValue).equalTo("isPending", isPending)
                val result = realm.copyFromRealm(query.findAll())
                val dict = countByLevel(result)
                completion(Result.success(dict))
            } catch (error: Exception) {
                completion(Result.failure(error))
            }
        }
    }

    fun getSiteLevelCounts(siteId: String, isIncludeDevices: Boolean, isPending: Boolean, completion: (Result<MutableMap<Severity, Int>, Exception>) -> Unit) {
        RealmManager.openRealm().use { realm ->
            try {
                val query = realm.where(CBDNotificationState::class.java)
                query.equalTo("siteId", siteId).notEqualTo("level", Severity.VERBOSE.rawValue).equalTo("isPending", isPending)

                // When devices are excluded, the query is limited to states with an empty
                // deviceId, which leaves only the site's own states.
                if (!isIncludeDevices) {
                    query.equalTo("deviceId", "")
                }
                val result = realm.copyFromRealm(query.findAll())
                val dict = countByLevel(result)
                completion(Result.success(dict))
            } catch (error: Exception) {
                completion(Result.failure(error))
            }
        }
    }

    /**
     * Reads the NewFirmwareVersionAvailable state for this site and device and parses its
     * stateValue as a JSON string map. The completion gets a FirmwareVersion built from
     * latestVersion, or success(null) when there is no state or no such key.
     */
    fun getLatestFirmwareVersion(siteId: String, deviceId: String, completion: (Result<FirmwareVersion?, Exception>) -> Unit) {
        getNotificationState(siteId, deviceId, NotificationType.NewFirmwareVersionAvailable) { result ->
            when (result) {
                is Result.Success -> {
                    result.successValue?.let {
                        val map = GsonUtils.getDefaultGson().fromJson<Map<String, String>>(it.stateValue, object : TypeToken<Map<String, String>>() {}.type)
                        map["latestVersion"]?.let {
                            completion(Result.success(FirmwareVersion.Builder().version(it).build()))
                            // Returning here skips the success(null) below, so completion runs
                            // exactly once.
                            return@getNotificationState
                        }
                    }
                    completion(Result.success(null))
                }
                is Result.Failure -> completion(Result.failure(result.failureError))
            }
        }
    }

    /**
     * Same filters as getDeviceLevelCounts, but returns the states themselves, newest first.
     */
    fun getDeviceNotifications(deviceId: String, isPending: Boolean, completion: (Result<List<CBDNotificationState>, Exception>) -> Unit) {
        RealmManager.openRealm().use { realm ->
            try {
                val query = realm.where(CBDNotificationState::class.java)
                query.equalTo("deviceId", deviceId).notEqualTo("level", Severity.VERBOSE.rawValue).equalTo("isPending", isPending)
                query.sort("modifiedDate", Sort.DESCENDING)
                val result = realm.copyFromRealm(query.findAll())
                completion(Result.success(result))
            } catch (error: Exception) {
                completion(Result.failure(error))
            }
        }
    }

    /**
     * Same filters as getSiteLevelCounts, including the optional site-only restriction, with the
     * states returned newest first.
     */
    fun getSiteNotifications(siteId: String, isIncludeDevices: Boolean, isPending: Boolean, completion: (Result<List<CBDNotificationState>, Exception>) -> Unit) {
        RealmManager.openRealm().use { realm ->
            try {
                val query = realm.where(CBDNotificationState::class.java)
                query.equalTo("siteId", siteId).notEqualTo("level", Severity.VERBOSE.rawValue).equalTo("isPending", isPending)

                if (!isIncludeDevices) {
                    query.equalTo("deviceId", "")
                }
                query.sort("modifiedDate", Sort.DESCENDING)
                val result = realm.copyFromRealm(query.findAll())
                completion(Result.success(result))
            } catch (error: Exception) {
                completion(Result.failure(error))
            }
        }
    }

    /**
     * siteId, deviceId and stateType together act as the key that handleTelemetry uses to choose
     * between update and insert. findFirst returns one match, or null, which is passed on as
     * success(null).
     */
    fun getNotificationState(siteId: String, deviceId: String, type: NotificationType, completion: (Result<CBDNotificationState?, Exception>) -> Unit) {
        RealmManager.openRealm().use { realm ->
            try {
                val query = realm.where(CBDNotificationState::class.java)
                query.equalTo("siteId", siteId).equalTo("deviceId", deviceId).equalTo("stateType", type.rawValue)
                query.findFirst().apply {
                    if (this == null) {
                        completion(Result.success(null))
                    } else {
                        val copy = realm.copyFromRealm(this)
                        completion(Result.success(copy))
                    }
                }
            } catch (exception: Exception) {
                Logger.LogCore.logError(this::class.java.simpleName, "Exception in getNotificationState $exception")
                completion(Result.failure(exception))
            }
        }
    }

    /**
     * For each matching mapper, the built state is looked up by its key. An existing record is
     * updated in place and a missing one is saved; either success posts an update event. A mapper
     * that matches must return a non-null state, and its stateType must match a NotificationType
     * rawValue, otherwise the exception reaches the caller.
     */
    fun handleTelemetry(telemetry: Telemetry) {
        handlers.forEach { handler ->
            if (handler.matches(telemetry)) {
                val state = handler.toNotification(telemetry)!!
                getNotificationState(state.siteId, state.deviceId, NotificationType.values().first { it.rawValue == state.stateType }) { result ->
                    when (result) {
                        is Result.Success -> {
                            if (result.successValue != null) {
                                updateWhere(hashMapOf(
                                    "siteId" to state.siteId,
                                    "deviceId" to state.deviceId,
                                    "stateType" to state.stateType
                                ),
                                    { managedState, _ ->
                                        if (state.level == Severity.VERBOSE.rawValue) {
                                            // A VERBOSE update sets the stored record to pending.
                                            // Nothing here clears isPending again for other
                                            // levels.
                                            managedState.isPending = true
                                        }
                                        // createdDate is reset only when the severity changes, so
                                        // it records when the current level began. A repeat at the
                                        // same level keeps the old createdDate and changes only
                                        // modifiedDate and stateValue.
                                        if (state.level != managedState.level) {
                                            managedState.createdDate = Date().time.toString()
                                            managedState.level = state.level
                                        }
                                        managedState.modifiedDate = Date().time.toString()
                                        managedState.stateValue = state.stateValue
                                    }
                                ) { result ->
                                    when(result) {
                                        is Result.Success -> postUpdateEvent()
                                        is Result.Failure -> Logger.LogCore.logError(this::class.java.simpleName, "Update failed with exception: ${result.failureError}")
                                    }
                                }
                            } else {
                                // No record exists for this key yet, so the mapper's state is
                                // stored exactly as built.
                                saveNotification(state) { result ->
                                    when(result) {
                                        is Result.Success -> postUpdateEvent()
                                        is Result.Failure -> Logger.LogCore.logError(this::class.java.simpleName, "Save failed with exception: ${result.failureError}")
                                    }
                                }
                            }
                        }
                        is Result.Failure -> {
                            Logger.LogCore.logError(this::class.java.simpleName, "Post failed with exception: ${result.failureError}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Signals observers of the shared NotificationStateHolder that stored states changed. Each
     * successful save, update or delete here calls it.
     */
    fun postUpdateEvent() {
        NotificationStateHolder.getInstance().telemetryState.postValue(TelemetryState(true))
    }

    /**
     * Passes only deviceId as the match parameter to deleteByParams.
     */
    fun deleteForDevice(deviceId: String, completion: ((Result<Boolean, Exception>) -> Unit)?) = deleteByParams(hashMapOf("deviceId" to deviceId), completion)

    /**
     * Calls the repository's deleteFirst with these match parameters. On success the update event
     * is posted before completion is called, and completion, when given, receives both success and
     * failure.
     */
    fun deleteWhere(params: HashMap<String, Any>, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        store.deleteFirst(CBDNotificationState::class.java, params) { result ->
            when(result) {
                is Result.Success -> postUpdateEvent()
                is Result.Failure -> result.failureError
            }
            completion?.invoke(result)
        }
    }

    /**
     * Calls the repository's checkExists with these parameters, posts the update event on success,
     * then forwards the same result to completion.
     */
    fun deleteByParams(params: HashMap<String, Any>, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        store.checkExists(CBDNotificationState::class.java, params) { result ->
            when (result) {
                is Result.Success -> postUpdateEvent()
                is Result.Failure -> result.failureError
            }
            completion?.invoke(result)
        }
    }

    fun saveNotification(notification: CBDNotificationState, completion: ((Result<CBDNotificationState, Exception>) -> Unit)?) {
        // Upserts through the repository, which is how handleTelemetry stores a new key.
        store.upsertObject(notification, completion)
    }

    /**
     * The update lambda receives the managed object of the first match plus its Realm. Its field
     * changes are what the repository applies.
     */
    fun updateWhere(params: HashMap<String, Any>, update: (CBDNotificationState, Realm) -> Unit, completion: ((Result<Boolean, Exception>) -> Unit)?) {
        store.updateFirst(CBDNotificationState::class.java, params, update, completion)
    }
}
