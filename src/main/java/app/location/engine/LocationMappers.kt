/*
 * Converts between the app's location types and the compat engine's types. Results are wrapped in
 * LocationResult, caller callbacks become engine callbacks that forward success and failure, and
 * LocationRequest2 fields are copied into an engine request builder.
 */
package app.location.engine

import com.mapbox.common.location.compat.LocationEngineCallback
import com.mapbox.common.location.compat.LocationEngineRequest
import com.mapbox.common.location.compat.LocationEngineResult

private fun LocationEngineResult.wrap(): LocationResult = LocationResult(this)

internal fun LocationEngineResult.toLocationResult(): LocationResult = wrap()

/**
 * Each call returns a new wrapper object, so code that must unregister later has to keep the
 * returned instance.
 */
private fun Callback2<LocationResult>.wrap(): LocationEngineCallback<LocationEngineResult> {
  return object : LocationEngineCallback<LocationEngineResult> {
    override fun onSuccess(result: LocationEngineResult) {
      this@wrap.onSuccess(result.toLocationResult())
    }

    override fun onFailure(exception: Exception) {
      this@wrap.onFailure(exception)
    }
  }
}

internal fun Callback2<LocationResult>.toEngineCallback():
  LocationEngineCallback<LocationEngineResult> {
  return wrap()
}

private fun LocationRequest2.build(): LocationEngineRequest {
  // The interval goes to the builder's constructor; the other four fields are set one by one
  // before build.
  return LocationEngineRequest.Builder(interval)
    .setFastestInterval(fastestInterval)
    .setPriority(priority)
    .setDisplacement(displacement)
    .setMaxWaitTime(maxWaitTime)
    .build()
}

internal fun LocationRequest2.toEngineRequest(): LocationEngineRequest = build()
