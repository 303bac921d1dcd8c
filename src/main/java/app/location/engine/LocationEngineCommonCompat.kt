/*
 * Adapts a compat-layer location engine to the LocationEngine2 interface, using the mapper
 * extensions to turn each Callback2 into an engine callback and each LocationRequest2 into an
 * engine request. Update subscriptions are tracked in a map from the caller's callback to its
 * wrapper, so removal can hand the engine the exact object it was given.
 */
package app.location.engine

import android.os.Looper
import com.mapbox.common.location.compat.LocationEngine
import com.mapbox.common.location.compat.LocationEngineCallback
import com.mapbox.common.location.compat.LocationEngineResult
import java.util.HashMap

class LocationEngineCommonCompat(private val compatEngine: LocationEngine) :
  LocationEngine2 {

  /**
   * Holds one wrapper per caller callback while its updates are active; last-location requests
   * never add entries here.
   */
  private val callbacks =
    HashMap<Callback2<LocationResult>, LocationEngineCallback<LocationEngineResult>>()

  override fun removeCallback(callback: Callback2<LocationResult>) {
    // A callback that was never registered, or was already removed, finds no entry, and the engine
    // is not called.
    callbacks.remove(callback)?.let { engineCallback ->
      compatEngine.removeLocationUpdates(engineCallback)
    }
  }

  override fun requestLastLocation(callback: Callback2<LocationResult>) {
    compatEngine.getLastLocation(callback.toEngineCallback())
  }

  override fun requestLocationUpdates(
    request: LocationRequest2,
    callback: Callback2<LocationResult>,
    looper: Looper?,
  ) {
    // Reusing the stored wrapper means a repeated request with the same callback passes the engine
    // the same object, not a new one.
    val engineCallback = callbacks.getOrPut(callback) { callback.toEngineCallback() }
    compatEngine.requestLocationUpdates(request.toEngineRequest(), engineCallback, looper)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as LocationEngineCommonCompat

    if (compatEngine != other.compatEngine) return false
    if (callbacks != other.callbacks) return false

    return true
  }

  override fun hashCode(): Int {
    var result = compatEngine.hashCode()
    result = 31 * result + callbacks.hashCode()
    return result
  }

  override fun toString(): String {
    return "LocationEngineCommonCompat(compatEngine=$compatEngine, callbacks=$callbacks)"
  }
}
