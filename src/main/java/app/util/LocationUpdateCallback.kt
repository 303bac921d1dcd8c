package app.util

import app.location.engine.Callback
import app.location.engine.LocationResult
import com.dravifen.CiscoLogger as AppLogger

class LocationUpdateCallback : Callback<LocationResult> {
  override fun onSuccess(result: LocationResult) {
    AppLogger.logDebug(this::class.java.simpleName, "locationEngine update success")
    // It unsubscribes after the first success, so each registration yields one update, while
    // failures stay registered.
    LocationEngineHolder.locationEngine.removeLocationUpdates(this)
  }

  override fun onFailure(exception: Exception) {
    AppLogger.logDebug(this::class.java.simpleName, "locationEngine update fail")
  }
}
