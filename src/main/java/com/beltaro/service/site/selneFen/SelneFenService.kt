/*
 * Exposes site configuration conflict checking to React Native as the SelneFenService module.
 * prepareChecking must run first: it clears the previous manager's conflicts and builds a new
 * SelneFenManager for the site. updateConfigAndGenerateConflict then loads the AP and switch
 * configs for siteId from the repository into that manager and generates conflicts. The getters
 * return the manager's current data and fall back to empty values when no manager exists yet.
 */
package com.beltaro.service.site.selneFen

import android.app.Activity
import app.selnefen.SelneFenManager
import app.session.DeviceRepository
import app.wifi.WifiReactActivity
import com.beltaro.common.utility.extension.resolveValid
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.dravifen.CiscoLogger as Logger

class SelneFenService(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private var selneFenManager: SelneFenManager? = null

    val localService: DeviceRepository by lazy { DeviceRepository() }
    var siteId: String =  ""

    override fun getName(): String {
        return "SelneFenService"
    }

    @ReactMethod
    fun prepareChecking(siteId: String) {
        prepareNextCheckingWith(siteId)
    }

    private fun prepareNextCheckingWith(siteId: String) {
        this.selneFenManager?.clearConflicts()
        setSelneFenManager(siteId)
    }

    private fun setSelneFenManager(siteId: String) {
        // siteId is written only when there is no manager or the replaced manager's site differs;
        // updateConfigAndGenerateConflict reads this field, not the manager's own siteId.
        if (this.selneFenManager?.siteId != siteId) this.siteId = siteId
        this.selneFenManager = SelneFenManager(siteId)
    }

    @ReactMethod
    fun updateConfigAndGenerateConflict(promise: Promise) {
        val manager = this.selneFenManager
        // Without an earlier prepareChecking the manager is null, so these calls do nothing and
        // the promise still resolves true.
        manager?.apConfiguration = localService.getApConfiguration(siteId)
        manager?.switchConfigs =  localService.getSwitchConfigs(siteId).toMutableList()
        this.selneFenManager?.generateConflicts()

        promise.resolve(true)
    }

    @ReactMethod
    fun getConflictList(promise: Promise) {
        val manager = this.selneFenManager
        val conflicts = manager?.conflicts

        if(conflicts != null) {
            promise.resolveValid(conflicts)
        }else {
            // This path resolves an empty array, but getApConfig resolves null in the same case,
            // so the JS side must handle both shapes.
            promise.resolve(Arguments.createArray())
        }
    }

    @ReactMethod
    fun getSwitchConfigs(promise: Promise) {
        val manager = this.selneFenManager
        val switchConfigs = manager?.switchConfigs

        if(switchConfigs != null) {
            promise.resolveValid(switchConfigs)
        }else {
            promise.resolve(Arguments.createArray())
        }
    }

    @ReactMethod
    fun getApConfig(promise: Promise) {
        val manager = this.selneFenManager
        val apConfig = manager?.apConfiguration

        if(apConfig != null) {
            promise.resolveValid(apConfig)
        }else {
            promise.resolve(null)
        }

    }

    companion object {

        /**
         * Only a WifiReactActivity receives the finished signal; any other activity, or null, just
         * logs an error.
         */
        fun sendCheckingComplete(activity: Activity?) {
            if (activity is WifiReactActivity) {
                activity.sendSelneFenFinished()
            } else {
                Logger.logError(Companion::class.java.simpleName, "when sendCheckingCompleteEvent, currentActivity is not RNActivity")
            }
        }
    }
}
