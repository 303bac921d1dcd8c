/*
 * Exposes site create, read, update and delete to React Native JavaScript, and each method turns
 * its SiteRepository callback result into a promise. Success values are converted back to JS maps
 * or arrays, and repository failures are passed to reject unchanged. updateCBDSite edits the
 * stored site in place, applying only the keys present in the JS object through updateSiteObject.
 */
package com.beltaro.service.site

import app.result.Result
import com.beltaro.cbdTethered.models.CBDSite
import com.beltaro.common.errorhandler.error.database.DatabaseError
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.dal.dataService.BaseDataService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import site.SiteRepository
import java.util.HashMap

class CBDSiteDataService(reactContext: ReactApplicationContext) :
    BaseDataService(reactContext) {

    /**
     * React Native exposes the module to JavaScript under this name, so renaming it breaks JS
     * callers.
     */
    override fun getName(): String {
        return "CBDSiteDataService"
    }

    /**
     * Built on first use, so the repository isn't created until a JS call needs it.
     */
    val localService: SiteRepository by lazy { SiteRepository() }


    @ReactMethod
    fun createCBDSite(siteObj: ReadableMap, promise: Promise) {
        // The whole JS map is converted to a CBDSite before saving, and the promise resolves with
        // the repository's saved site converted back to a JS map.
        val newSite: CBDSite = CBDSite.SiteBuilder().fromJsMap(siteObj).getSite()
        localService.saveCbdSite(newSite) { result ->
            when (result) {
                is Result.Success -> {
                    promise.resolve(result.successValue.toJsObjectMap())
                }

                is Result.Failure -> {
                    promise.reject(result.failureError)
                }
            }
        }
    }

    @ReactMethod
    fun deleteCBDSite(siteID: String, promise: Promise) {
        // Resolves with true rather than with the deleted record.
        localService.deleteCbdSite(siteID) { result ->
            when (result) {
                is Result.Success -> {
                    promise.resolve(true)
                }

                is Result.Failure -> {
                    promise.reject(result.failureError)
                }
            }
        }
    }

    @ReactMethod
    fun getCBDSite(siteID: String, promise: Promise) {
        localService.fetchCbdSite(siteID) { result ->
            when (result) {
                is Result.Success -> {
                    // A successful lookup that finds no site is reported to JS as a
                    // record-not-found rejection, the same error updateCBDSite uses for a missing
                    // id.
                    result.successValue?.let {
                        promise.resolveValid(it)
                    } ?: run {
                        promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
                    }
                }

                is Result.Failure -> {
                    promise.reject(result.failureError)
                }
            }
        }
    }

    @ReactMethod
    fun getCBDSites(promise: Promise) {
        val params = HashMap<String, Any>()
        localService.fetchCbdSites(params) { result ->
            when (result) {
                is Result.Success -> {
                    // An empty result resolves to an empty JS array rather than a rejection.
                    val array = Arguments.createArray()
                    result.successValue.forEach { site ->
                        array.pushMap(site.toJsObjectMap())
                    }
                    promise.resolve(array)
                }

                is Result.Failure -> {
                    promise.reject(result.failureError)
                }
            }
        }
    }

    @ReactMethod
    fun updateCBDSite(siteObj: ReadableMap, promise: Promise) {
        val siteId = siteObj.getString("siteId")
        // A null or empty siteId rejects with record-not-found before the repository is called.
        if (siteId.isNullOrEmpty()) {
            promise.reject(DatabaseError.DatabaseRecordNotFound.exception)
            return
        }

        // update changes the existing site in place, and its second argument is ignored. The
        // promise resolves with true on success.
        localService.updateCbdSite(
            siteID = siteId,
            update = { existSite, _ ->
                updateSiteObject(siteObj, existSite)
            }
        ) { result: Result<Boolean, Exception> ->
            when (result) {
                is Result.Success -> {
                    promise.resolve(true)
                }

                is Result.Failure -> {
                    promise.reject(result.failureError)
                }
            }
        }
    }

    /**
     * Only keys present in siteObj change the site: a present name, host or port whose value is
     * null keeps the current value, and port is read as a string. For {siteId:"s1", name:"Lab"}
     * only name changes.
     */
    private fun updateSiteObject(siteObj: ReadableMap, cbdSite: CBDSite) {
        if (siteObj.hasKey("name")) {
            siteObj.getString("name")?.let {
                cbdSite.name = it
            }
        }
        if (siteObj.hasKey("host")) {
            siteObj.getString("host")?.let {
                cbdSite.host = it
            }
        }
        if (siteObj.hasKey("port")) {
            siteObj.getString("port")?.let {
                cbdSite.port = it
            }
        }
        if (siteObj.hasKey("isReadOnly")) {
            cbdSite.isReadOnly = siteObj.getBoolean("isReadOnly")
        }
    }

}
