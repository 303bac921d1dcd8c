/*
 * Gathers the device position and its reverse-geocoded address into one shared LocationInfo and
 * exposes it to React Native as a map. startUpdates must run first, because it creates the
 * location engine, geocoder and location manager and registers for updates. startLocate then asks
 * the engine for its last fix, and falls back to the location manager's last known GPS and network
 * fixes when the engine has none. Each accepted fix goes through updateLocation, which stores the
 * coordinates and resolves the address on an IO coroutine. The optional finish listener is
 * notified once, when that lookup ends or when no lookup was started, with gpsReceived letting a
 * GPS fix win over later network fixes.
 */
package app.util

import kotlinx.coroutines.Dispatchers
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.dravifen.CiscoLogger as Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Locale

object LocationHelper {

    /**
     * Set by startLocate and reset to null by clearFinishListener after its onFinished call, so
     * each listener is notified at most once.
     */
    private var finishListener: OnFinishListener? = null

    /**
     * scope in which addresses are resolved from coordinates
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * all the info collected for the geo location
     */
    val locationInfo = LocationInfo()

    private val locationListener: LocationUpdateListener = LocationUpdateListener()

    var geocoder: Geocoder? = null
    /**
     * Assigned only in startUpdates; any call that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var locationManager: LocationManager
    /**
     * Assigned only in startUpdates, which startLocate relies on before calling getLastLocation.
     */
    lateinit var locationEngine: LocationEngine

    private val engineCallback: LocationUpdateCallback = LocationUpdateCallback()

    /**
     * Reset by startLocate and set by the first GPS fix; after that, fixes from other providers no
     * longer replace the stored location.
     */
    private var gpsReceived = false

    /**
     * True while an address lookup runs; its end finishes the listener.
     */
    @Volatile
    private var addressPending = false

    /**
     * One-shot answer to startLocate's getLastLocation: uses the engine's cached fix if there is
     * one, otherwise falls back to the location manager.
     */
    private val engineSuccessCallback = object : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(locationResult: LocationEngineResult?) {
            val location = locationResult?.lastLocation
            Logger.logCore.logDebug(this::class.java.simpleName, "LocationHelp LocationEngineCallback onLocationChanged location=$location")

            // Stops the periodic engine updates registered in startUpdates, whether or not a
            // location came back.
            locationEngine.removeLocationUpdates(engineCallback)
            if (location != null) {
                updateLocation(location)
            } else {
                // The engine had no cached fix, so the last known GPS and network fixes are tried
                // instead.
                useAvailableProviders()
            }
        }

        override fun onFailure(exception: Exception) {
            Logger.logCore.logError(this::class.java.simpleName, "LocationHelp getLocation fail")

            locationEngine.removeLocationUpdates(engineCallback)
            useAvailableProviders()
        }
    }

    /**
     * asks the location engine for the last known location, if the permissions are granted
     */
    @SuppressLint("MissingPermission")
    fun startLocate(activity: Activity, locationListener: OnFinishListener? = null) {
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "LocationHelp start locate")
        // Stored before the permission check, so without both permissions it stays set until some
        // later clearFinishListener call.
        this@LocationHelper.finishListener = locationListener
        if (hasLocationPermissions(activity)) {
            // Cleared for each request so that a GPS fix from an earlier run does not cause this
            // run's network fixes to be ignored.
            gpsReceived = false
            locationEngine.getLastLocation(engineSuccessCallback)
        }
    }

    /**
     * permissions  require for the geo location feature
     */
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )


    /**
     * Copies only the non-null parts, so a part missing from this address keeps the value from an
     * earlier lookup in the shared locationInfo.
     */
    fun initAddressInfo(address: Address) {
        address.featureName?.let {
            locationInfo.name = it
        }
        address.thoroughfare?.let {
            locationInfo.streetName = it
        }
        address.subThoroughfare?.let {
            locationInfo.streetNumber = it
        }
        address.locality?.let {
            locationInfo.city = it
        }
        address.adminArea?.let {
            locationInfo.state = it
        }
        address.postalCode?.let {
            locationInfo.zipCode = it
        }
        address.countryName?.let {
            locationInfo.countryName = it
        }
        address.countryCode?.let {
            locationInfo.countryCode = it
        }
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "initAddressInfo countryName: ${locationInfo.countryName}, countryCode: ${locationInfo.countryCode}")
        address.getAddressLine(0)?.let {
            locationInfo.address = it
        }
    }

    fun isLocationEnabled(activity: Activity): Boolean {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // LocationManager.isLocationEnabled exists only from API 28; older devices read the secure
        // location mode instead.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            // A missing setting defaults to LOCATION_MODE_OFF and yields false.
            Settings.Secure.getInt(activity.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * @return map with the collected location info
     */
    fun getLocationInfoMap(): ReadableMap {
        // Only coordinates, address and country are exported; before any fix they hold the
        // defaults 0.0 and empty strings.
        val locationInfo: WritableMap = Arguments.createMap()

        locationInfo.putDouble("latitude", this.locationInfo.latitude)
        locationInfo.putDouble("longitude", this.locationInfo.longitude)

        locationInfo.putString("address", this.locationInfo.address)
        locationInfo.putString("countryCode", this.locationInfo.countryCode)
        locationInfo.putString("countryName", this.locationInfo.countryName)
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "getLocationInfo countryName: ${this.locationInfo.countryName}, countryCode: ${this.locationInfo.countryCode}")
        return locationInfo
    }

    fun isGooglePlayAvailable(context: Context): Boolean {
        // Any result other than SUCCESS, such as an update being required, counts as unavailable.
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * once a GPS fix has been taken, fixes from other providers only finish the request
     */
    fun parseAddress(provider: String, location: Location) {
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "parseAddress provider=$provider location=$location")
        // Trace: GPS fix then network fix; the GPS fix sets gpsReceived and starts a lookup; the
        // network fix returns early and leaves the finish to that lookup.
        if (provider == LocationManager.GPS_PROVIDER) {
            gpsReceived = true
        } else if (gpsReceived) {
            // A running lookup will call clearFinishListener when it ends, so finishing here would
            // notify before the address is known.
            if (!addressPending) clearFinishListener()
            return
        }
        updateLocation(location)
    }

    fun fetchLastKnownLocation(provider: String) {
        val location = locationManager.getLastKnownLocation(provider)
        // removeUpdates drops this listener for every provider, so the first call stops both GPS
        // and network updates from startUpdates.
        locationManager.removeUpdates(locationListener)
        if (location != null) {
            parseAddress(provider, location)
        } else {
            Logger.logCore.logError(LocationHelper::class.java.simpleName, "LocationHelp $provider getLocation fail")
        }
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "LocationHelp $provider onLocationChanged1 location=$location")
    }

    fun useAvailableProviders() {
        val providers = locationManager.getProviders(true)
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "available providers= $providers")
        // GPS is read before network so that, when both have a fix, parseAddress keeps the GPS
        // one.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            fetchLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            fetchLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }
        // Finishes the listener here only when no address lookup runs, e.g. no provider is enabled
        // or neither has a last known fix.
        if (finishListener != null && !addressPending) {
            clearFinishListener()
        }
    }

    fun updateLocation(location: Location) {
        locationInfo.latitude = location.latitude
        locationInfo.longitude = location.longitude

        // Set before the coroutine starts so that parseAddress and useAvailableProviders, running
        // right after, see the lookup as pending.
        addressPending = true
        scope.launch {
            try {
                // Asks for at most one address; a null geocoder gives null and the address parts
                // stay unchanged.
                val addresses = geocoder?.getFromLocation(location.latitude, location.longitude, 1)
                if (addresses != null && addresses.size > 0) {
                    initAddressInfo(addresses[0])
                }
                Logger.logCore.logDebug(
                    CoroutineScope::class.java.simpleName,
                    "LocationHelp parseAddress addresses= $addresses"
                )
            } catch (e: IOException) {
                Logger.logCore.logError(
                    CoroutineScope::class.java.simpleName,
                    "LocationHelp getAddress fail $e"
                )
            } finally {
                // Runs on the IO thread even when a non-IOException escapes, so onFinished is
                // called from that thread and after addressPending is cleared.
                addressPending = false
                clearFinishListener()
            }
        }
    }

    /**
     * check the current state of the device, and make sure it is ok for the geo location request
     */
    @SuppressLint("RestrictedApi")
    fun checkLocationSettings2(activity: Activity) {
        // Keeps the request's default intervals and only raises its priority to high accuracy.
        val locationRequest = LocationRequest.create()?.also {
            it.setInterval(it.interval)
            it.setFastestInterval(it.fastestInterval)
            it.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }


        if (locationRequest != null) {
            val builder =
                LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)

            val client = LocationServices.getSettingsClient(activity)

            val task = client.checkLocationSettings(builder.build())
            // Only failures are handled; when the settings already fit, nothing else happens.
            task.addOnFailureListener { e ->
                    resolveSettingsException(
                        activity,
                        e
                    )
                }
        }
    }

    private fun resolveSettingsException(activity: Activity, e: Exception) {
        // Only resolvable failures show the system dialog; its outcome reaches the activity's
        // onActivityResult under this request code.
        if (e is ResolvableApiException) {
            try {
                e.startResolutionForResult(activity, 0x1000) // status resolution result
            } catch (sendEx: IntentSender.SendIntentException) {

            }
        }
    }


    /**
     * @return true if permissions have already been granted
     */
    fun hasLocationPermissions(activity: Activity): Boolean {
        // True only when neither permission is denied, so both fine and coarse must be granted.
        var permissionGranted = true
        for (permission in permissions) {
            val perm = activity.checkCallingOrSelfPermission(permission)
            if (perm == PackageManager.PERMISSION_DENIED) {
                permissionGranted = false
            }
        }
        return permissionGranted
    }


    /**
     * request the permissions  for  the geolocation
     */
    fun requestLocationPermissions(activity: Activity) {
        // Needs API 23 or later; the answer arrives in the activity's onRequestPermissionsResult
        // with request code 10.
        activity.requestPermissions(permissions, 10)
    }

    /**
     * start requesting the device  for geo location services
     */
    fun startUpdates(activity: Activity) {
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "LocationHelp requestUpdate")
        locationEngine = LocationEngineProvider.getBestLocationEngine(activity)
        geocoder = Geocoder(activity, Locale.getDefault())

        // Asks for an update every 1000 ms at no-power priority, with results delivered in batches
        // at most 5000 ms apart.
        val request = LocationEngineRequest.Builder(1000L)
            .setPriority(LocationEngineRequest.PRIORITY_NO_POWER)
            .setMaxWaitTime(5000L)
            .build()

        locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        locationEngine.requestLocationUpdates(request, engineCallback, Looper.getMainLooper())

        val providers = locationManager.getProviders(true)
        Logger.logCore.logDebug(LocationHelper::class.java.simpleName, "LocationHelp available providers= $providers")
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // Updates at most every 1000 ms and only after a movement of at least 1 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, locationListener)
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, locationListener)
        }
    }

    interface OnFinishListener {
        fun onFinished()
    }

    /**
     * notify the finish listener, if any, and drop it
     */
    fun clearFinishListener() {
        // Notifies before dropping the reference; a second call finds null and does nothing.
        finishListener?.onFinished()
        finishListener = null
    }
}
