/*
 * Exposes site records, site configuration history, backup configs and per-site session
 * credentials to JavaScript as a React Native module. Most methods pass the call to the lazily
 * built SiteRepository and settle the Promise in its callback: a Success value becomes a JS map,
 * array or boolean, and a Failure error is rejected unchanged. Edits load a Site through
 * updateSite with an update lambda that changes it in place and a completion lambda that settles
 * the promise. Credential methods call CredentialManager directly under the siteId key, and
 * backupSiteCredential and restoreSiteCredential share a second key made of the "old_" prefix and
 * the siteId.
 */
package com.beltaro.service.site

import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.readableMap
import app.credential.CredentialType
import app.result.Result
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.dal.dataService.BaseDataService
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.BackupConfig
import com.beltaro.features.site.model.Site
import com.beltaro.features.site.model.SiteConfiguration
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger as Logger
import io.realm.Realm
import org.json.JSONException
import site.SiteRepository

class SiteDataService(reactContext: ReactApplicationContext) : BaseDataService(reactContext) {
    /**
     * Built on first access and then reused for every call on this module instance, so all methods
     * share one repository.
     */
    val localService: SiteRepository by lazy { SiteRepository() }

    /**
     * JavaScript finds the module under this string, so renaming it breaks every JS caller.
     */
    override fun getName(): String {
        return "SiteDataService"
    }

    @ReactMethod
    fun getSites(promise: Promise) {
        // An empty filter map is passed, so no filter is applied; if the repository returns no
        // sites, the promise resolves with an empty array rather than rejecting.
        localService.fetchSites(hashMapOf()) { result ->
            when (result) {
                is Result.Success -> {
                    val sites = result.successValue
                    val sitesArray = Arguments.createArray()
                    for (site in sites) {
                        sitesArray.pushMap(site.toJsObjectMap())
                    }
                    promise.resolve(sitesArray)
                }
                is Result.Failure -> promise.reject(result.failureError)
            }
        }
    }

    @ReactMethod
    fun getSite(siteID: String, promise: Promise) {
        localService.fetchSite(siteID) { result ->
            when (result) {
                is Result.Success -> {
                    val site = result.successValue
                    // A successful lookup can still return null when no site has that ID. That
                    // case becomes the same not-found rejection a missing record gives elsewhere.
                    if (site != null) {
                        promise.resolveValid(site)
                    } else {
                        promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    }
                }
                is Result.Failure -> promise.reject(result.failureError)
            }
        }
    }

    @Throws(JSONException::class)
    @ReactMethod
    fun createSite(siteObj: ReadableMap, promise: Promise) {
        // Builds a new Site from the whole JS object. Unlike updateSite, no per-key presence
        // checks are made here.
        val site = Site.Builder()
            .buildFromReadableMap(siteObj)
            .build()

        localService.saveSite(site) { result ->
            when (result) {
                is Result.Success -> promise.resolve(result.successValue.toJsObjectMap())
                is Result.Failure -> promise.reject(result.failureError)
            }
        }
    }

    /**
     * Update site record
     */
    @ReactMethod
    fun updateSite(siteObj: ReadableMap, promise: Promise) {
        val siteId = siteObj.getString("siteId")
        // A missing or empty siteId is rejected as not-found before the repository is called, so
        // nothing is loaded or written.
        if (siteId.isNullOrEmpty()) {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            return
        }

        // The first lambda changes the loaded Site and the trailing one settles the promise. The
        // result of the update is not passed back: JS only receives true.
        localService.updateSite(siteId, { site, realm ->
            updateSiteObject(siteObj, site, realm)
        }) { resultUpdate ->
            when (resultUpdate) {
                is Result.Success -> promise.resolve(true)
                is Result.Failure -> promise.reject(resultUpdate.failureError)
            }
        }
    }

    /**
     * Applies only the keys present in siteObj, so a partial object leaves all other fields
     * unchanged. String fields whose value is null are also skipped. Numeric and boolean fields
     * are assigned directly whenever their key is present.
     */
    private fun updateSiteObject(
        siteObj: ReadableMap,
        site: Site,
        realm: Realm
    ) {
        if (siteObj.hasKey("name")) {
            val name = siteObj.getString("name")
            if (name != null) {
                site.name = name
            }
        }

        if (siteObj.hasKey("type")) {
            val type = siteObj.getString("type")
            if (type != null) {
                site.type = type
            }
        }

        if (siteObj.hasKey("address")) {
            val address = siteObj.getString("address")
            if (address != null) {
                site.address = address
            }
        }

        if (siteObj.hasKey("countryName")) {
            val countryName = siteObj.getString("countryName")
            if (countryName != null) {
                site.countryName = countryName
            }
        }

        if (siteObj.hasKey("countryCode")) {
            val countryCode = siteObj.getString("countryCode")
            if (countryCode != null) {
                site.countryCode = countryCode
            }
        }

        if (siteObj.hasKey("latitude")) {
            site.latitude = siteObj.getDouble("latitude")
        }

        if (siteObj.hasKey("longitude")) {
            site.longitude = siteObj.getDouble("longitude")
        }

        if (siteObj.hasKey("createdTimestamp")) {
            // The timestamp arrives as a string and is parsed to Long, so "42" becomes 42L and a
            // null value becomes 0. A non-numeric string makes toLong throw NumberFormatException.
            site.createdTimestamp = siteObj.getString("createdTimestamp")?.toLong() ?: 0
        }

        if (siteObj.hasKey("deviceConfigCompleted")) {
            site.deviceConfigCompleted = siteObj.getBoolean("deviceConfigCompleted")
        }

        if (siteObj.hasKey("siteSnap")) {
            val siteSnap = siteObj.getString("siteSnap")
            if (siteSnap != null) {
                site.siteSnap = siteSnap
            }
        }

        if (siteObj.hasKey("supportedCountryArrayJson")) {
            val supportedCountryArrayJson = siteObj.getString("supportedCountryArrayJson")
            if (supportedCountryArrayJson != null) {
                site.supportedCountryArrayJson = supportedCountryArrayJson
            }
        }

        if (siteObj.hasKey("operationFieldType")) {
            site.operationFieldType = siteObj.getInt("operationFieldType")
        }
    }


    @ReactMethod
    fun deleteSite(siteID: String, promise: Promise) {
        localService.deleteSite(siteID) { result ->
            when (result) {
                is Result.Success -> promise.resolve(true)
                is Result.Failure -> promise.reject(result.failureError)
            }
        }
    }

    @Throws(JSONException::class)
    @ReactMethod
    fun addSiteConfigHistoryToSite(siteConfigMap: ReadableMap, promise: Promise) {
        // siteId from the parsed config chooses which site is updated, and the entry is appended
        // to that site's history.
        val newSiteConfig = SiteConfiguration.buildSiteConfigFromJsObject(siteConfigMap);
        localService.updateSite(newSiteConfig.siteId,
            update = { site, realm ->
                site.siteConfigHistory!!.add(newSiteConfig);
                // Keep at most 30 history entries without notes; drop the oldest one beyond that
                val count = site.siteConfigHistory!!.count { it.notes.isEmpty() };
                if (count > 30) {
                    // The new entry is added before counting, so it counts toward the limit. With
                    // 30 note-less entries already stored, adding one gives 31 and exactly one
                    // entry is removed: the note-less entry with the earliest createDate, which
                    // can be the new one. Entries with notes are never pruned, and each call
                    // removes at most one entry.
                    val config = site.siteConfigHistory!!.filter { it.notes.isEmpty() }
                        .minByOrNull { it.createDate!! };
                    if (config != null) {
                        site.siteConfigHistory!!.remove(config);
                    }
                }
            },
            completion = { result ->
                when (result) {
                    is Result.Success -> promise.resolve(result.successValue)
                    is Result.Failure -> promise.reject(result.failureError)
                }
            })
    }

    @Throws(JSONException::class)
    @ReactMethod
    fun updateNotesToSiteConifgHistoryOfSite(siteConfigMap: ReadableMap, promise: Promise) {
        // Only createDate and notes from the parsed object are used. createDate is the key that
        // finds the stored history entry.
        val newSiteConfigHistory = SiteConfiguration.buildSiteConfigFromJsObject(siteConfigMap);
        localService.updateSite(newSiteConfigHistory.siteId,
            update = { site, realm ->
                val config = site.siteConfigHistory!!.find { it.createDate == newSiteConfigHistory.createDate };
                config?.notes = newSiteConfigHistory.notes
            },
            completion = { result ->
                when (result) {
                    is Result.Success -> promise.resolve(result.successValue)
                    is Result.Failure -> promise.reject(result.failureError)
                }
            })
    }

    @Throws(JSONException::class)
    @ReactMethod
    fun deleteSiteConfigHistoryFromSite(siteConfigMap: ReadableMap, promise: Promise) {
        // Only siteId and createDate from the parsed object matter here.
        val newSiteConfigHistory = SiteConfiguration.buildSiteConfigFromJsObject(siteConfigMap);
        localService.updateSite(newSiteConfigHistory.siteId,
            update = { site, realm ->
                site.siteConfigHistory!!.removeIf { it.createDate == newSiteConfigHistory.createDate }
            },
            completion = { result ->
                when (result) {
                    is Result.Success -> promise.resolve(result.successValue)
                    is Result.Failure -> promise.reject(result.failureError)
                }
            })
    }

    @Throws(JSONException::class)
    @ReactMethod
    fun updateSiteConfigToSite(siteConfigMap: ReadableMap, promise: Promise) {
        val newSiteConfig = SiteConfiguration.buildSiteConfigFromJsObject(siteConfigMap);
        // wirelessConfigs is asserted non-null with !!, so a config without it throws here, before
        // updateSiteConfig is ever called.
        Logger.logDebug(SiteDataService::class.java.simpleName, "updateSiteConfigToSite wirelessConfigs size=" + newSiteConfig.wirelessConfigs!!.size)
        localService.updateSiteConfig(newSiteConfig)
        { result ->
            when (result) {
                is Result.Success -> promise.resolve(true)
                is Result.Failure -> promise.reject(result.failureError)
            }
        };
    }

    @ReactMethod
    fun createSiteCredential(siteID: String, username: String, password: String, promise: Promise) {
        val bResolve =
            CredentialManager.getInstance().getSiteCredential(siteID, CredentialType.Session)
        // Both values are stored before they are combined, so the password is written even if
        // storing the username fails. The promise resolves true only when both writes report
        // success.
        val userNameStored = bResolve.setCredential(username, CredentialOption.UserName)
        val passwordStored = bResolve.setCredential(password, CredentialOption.Password)
        promise.resolve(userNameStored && passwordStored)
    }

    @ReactMethod
    fun removeAll() {
        // Takes no Promise, so JS gets no signal of completion or failure.
        localService.clearSites();
    }

    /**
     * Get site credential data and resolve it as a ReadableMap.
     * Rejects when no credential data is available.
     *
     * @param siteId site identification
     */
    @ReactMethod
    fun getSiteCredential(siteId: String, promise: Promise) {
        // The credential is read under the Session type, the same type createSiteCredential
        // writes.
        val credParams =
            CredentialManager.getInstance().getSiteCredential(siteId, CredentialType.Session).readableMap();
        // A null value from readableMap, meaning no credential data, is rejected
        // with NotSupport.
        if (credParams == null) {
            promise.reject(DeviceDriverError.NotSupport.exception)
        } else {
            // Resolves with the credential map itself, so JS receives the stored values.
            promise.resolveValid(credParams)
        }
    }

    /**
     * Remove credential by given site identification
     *
     * @param siteId site identification
     */
    @ReactMethod
    fun removeSiteCredential(siteId: String, promise: Promise) {
        // Resolves true right after the call, without checking whether any credential existed for
        // siteId.
        CredentialManager.getInstance().removeCredential(siteId)
        promise.resolve(true);
    }

    @ReactMethod
    fun clearWirelessConfig(siteId: String, promise: Promise) {
        // The Logger.logDebug call sits inside the update lambda, so it only logs when the
        // repository runs the update.
        localService.updateSite(siteId,
            update = { site, realm ->
                Logger.logDebug(SiteDataService::class.java.simpleName, "clearWirelessConfig siteId = $siteId");
                site.siteConfig?.clearWirelessConfigs();
            },
            completion = { result ->
                when (result) {
                    is Result.Success -> promise.resolve(result.successValue)
                    is Result.Failure -> promise.reject(result.failureError)
                }
            });
    }

    @ReactMethod
    fun clearWirelessRadius(siteId: String, promise: Promise) {
        localService.updateSite(siteId,
            update = { site, realm -> site.siteConfig?.clearWirelessRadius(); },
            completion = { result ->
                when (result) {
                    is Result.Success -> promise.resolve(result.successValue)
                    is Result.Failure -> promise.reject(result.failureError)
                }
            });
    }

    // Copies the current credential to "old_<siteId>" before storing the new one
    @ReactMethod
    fun backupSiteCredential(siteId: String, userName: String, password: String, promise: Promise) {
        val oldSiteCred = CredentialManager.getInstance().getSiteCredential(siteId, CredentialType.Session)
        var oldUserName = oldSiteCred.getCredential(CredentialOption.UserName)
        var oldPassword = oldSiteCred.getCredential(CredentialOption.Password)
        // Missing stored values are replaced with empty strings, so the "old_" key is always given
        // two strings even when nothing was stored before.
        oldUserName = oldUserName ?: ""
        oldPassword = oldPassword ?: ""

        // The && short-circuits: if the call for the "old_" key returns false, the new credentials
        // for siteId are never passed to SiteUtil and the promise resolves false.
        promise.resolve(
            SiteUtil.hasValidCredentials("old_$siteId", oldUserName, oldPassword) &&
                SiteUtil.hasValidCredentials(siteId, userName, password)
        );
    }

    @ReactMethod
    fun restoreSiteCredential(siteId: String, promise: Promise) {
        // Reads the copy that backupSiteCredential placed under the "old_" key. Missing values
        // fall back to empty strings. The "old_" entry is left as it is after the restore.
        val restoreSiteCred = CredentialManager.getInstance().getSiteCredential("old_$siteId", CredentialType.Session)
        val userName = restoreSiteCred.getCredential(CredentialOption.UserName) ?: ""
        val password = restoreSiteCred.getCredential(CredentialOption.Password) ?: ""
        // The promise resolves with this boolean from SiteUtil and never rejects.
        val result = SiteUtil.hasValidCredentials(siteId, userName, password)
        promise.resolve(result);
    }

    @ReactMethod
    fun getBackupConfigList(siteId: String, promise: Promise) {
        // Selects the BackupConfig objects whose siteId field equals the given ID.
        val query = hashMapOf<String, Any>(
            "siteId" to siteId
        );
        localService.getObjects(BackupConfig::class.java, query) { result ->
            when(result) {
                is Result.Success -> promise.resolveValid(result.successValue.sortedByDescending { it.createdDate })
                is Result.Failure -> promise.reject(result.failureError)
            }
        }
    }
}
