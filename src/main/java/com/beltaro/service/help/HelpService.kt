/*
 * React Native module that gives JavaScript the time zone, location and settings helpers. The
 * promise methods resolve values read from TimeZone or LocationHelper. Methods that need an
 * Activity reject with ActivityNotFoundException when no activity is current. requestLocation only
 * acts when the current activity is a WifiReactActivity, and LocationResultCallback reports back
 * through that activity. The settings launchers start activities from the application context, so
 * they add FLAG_ACTIVITY_NEW_TASK.
 */
package com.beltaro.service.help

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.util.LocationHelper
import app.wifi.WifiReactActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.TimeZone

class HelpService(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds this module under this name, so it must match the name used on the JS side.
     */
    override fun getName(): String {
        return "HelpService"
    }

    @ReactMethod
    fun getCurTimeZone(promise: Promise) {
        val currentTimeZone = TimeZone.getDefault()
        // Resolves the zone id string, for example "America/New_York", not an offset.
        promise.resolve(currentTimeZone.id)
    }

    /**
     * The cast is safe to make because the only place this callback is created, requestLocation,
     * passes an activity it has already checked is a WifiReactActivity.
     */
    private class LocationResultCallback(private val activity: Activity) :
        LocationHelper.OnFinishListener {
        override fun onFinished() {
            (activity as WifiReactActivity).emitLocationFinished()
        }
    }

    @ReactMethod
    fun getCountryCode(promise: Promise) {
        promise.resolve(LocationHelper.locationInfo.countryCode)
    }

    @ReactMethod
    fun getLocationInfo(promise: Promise) {
        promise.resolve(LocationHelper.getLocationInfoMap())
    }

    @ReactMethod
    fun isLocationDenied(promise: Promise) {
        val activity = currentActivity

        if (activity != null) {
            // Inverts hasLocationPermissions, so true means the app lacks location permission.
            val isDenied = !LocationHelper.hasLocationPermissions(activity)
            promise.resolve(isDenied)
        } else {
            // Rejects rather than resolving false, so JS can tell "no activity" apart from
            // "permission granted".
            promise.reject(ActivityNotFoundException())
        }
    }

    //仅判断location有没有开启
    @ReactMethod
    fun isLocationEnable(promise: Promise) {
        val activity = currentActivity

        if (activity != null) {
            promise.resolve(LocationHelper.isLocationEnabled(activity))
        } else {
            promise.reject(ActivityNotFoundException())
        }
    }

    @ReactMethod
    fun isSupportGMS(promise: Promise) {
        if (currentActivity != null) {
            promise.resolve(LocationHelper.isGooglePlayAvailable(currentActivity!!))
        } else {
            promise.reject(ActivityNotFoundException())
        }
    }

    @ReactMethod
    fun requestLocation() {
        val activity = currentActivity

        // Does nothing when there is no current activity or it has another type, because the
        // callback needs a WifiReactActivity. JS gets no return value; completion reaches it
        // through the activity.
        if (activity != null && activity is WifiReactActivity) {
            LocationHelper.startUpdates(activity)
            LocationHelper.startLocate(activity, LocationResultCallback(activity))
        }
    }

    @ReactMethod
    fun gotoSettingPage() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Android requires NEW_TASK when an activity is started from a non-Activity context such
        // as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        reactApplicationContext.startActivity(intent)
    }

    @ReactMethod
    fun goToAppInfoPage() {
        // The "package:" URI sends the details screen to this app's own entry.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", reactApplicationContext.packageName, null)
        )
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
    }

    @ReactMethod
    fun openLocation() {
        val activity = currentActivity

        if (activity != null) {
            // Silently does nothing when no activity is current.
            LocationHelper.checkLocationSettings2(activity)
        }
    }
}
