/*
 * Logs each location-engine result and unregisters from LocationHelper.locationEngine on the first
 * success. Failures are only logged, so updates keep arriving until one succeeds.
 */
package app.util

import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.dravifen.CiscoLogger as AppLogger

class LocationUpdateCallback : LocationEngineCallback<LocationEngineResult> {
  override fun onSuccess(result: LocationEngineResult?) {
    AppLogger.logDebug(this::class.java.simpleName, "locationEngine update success")
    LocationHelper.locationEngine.removeLocationUpdates(this)
  }

  override fun onFailure(exception: Exception) {
    AppLogger.logDebug(this::class.java.simpleName, "locationEngine update fail")
  }
}
