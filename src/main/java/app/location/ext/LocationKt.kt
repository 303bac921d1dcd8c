/*
 * Provides small helpers over the app's location engine and the map's location component for
 * timestamps, update requests and puck bearing.
 */
package app.location.ext

import android.content.Context
import android.location.Location
import android.os.Looper
import app.location.engine.Callback2
import app.location.engine.LocationEngine2
import app.location.engine.LocationEngineProvider2
import app.location.engine.LocationRequest2
import app.location.engine.LocationResult
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.PuckBearingSource
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin2
import com.mapbox.maps.plugin.locationcomponent.location2

fun MapView.getLocationComponent(): LocationComponentPlugin2 {
    return this.location2
}

fun getBestLocationEngine2(context: Context): LocationEngine2 {
    return LocationEngineProvider2.getBestLocationEngine(context)
}

/**
 * Returns Location.time, the fix's UTC time in milliseconds since the epoch.
 */
fun Location.getTimestampMillis(): Long {
    return this.time
}

fun LocationEngine2.requestLocationUpdates(callback: Callback2<LocationResult>, looper: Looper?, minDisplacement: Float?) {
    // Asks for updates every 1000 ms with a fastest interval of 1000 ms and priority 0. A
    // displacement is set only when minDisplacement is above zero, so null, zero or a negative
    // value leaves the builder's default in place.
    LocationRequest2.Builder(1000).setFastestInterval(1000).setPriority(0).also {
        minDisplacement?.let { distance ->
            if (distance > 0.0F) {
                it.setDisplacement(distance)
            }
        }
    }.also {
        // Calls the engine's three-argument overload with the built request, not this extension.
        requestLocationUpdates(it.build(), callback, looper)
    }
}

fun LocationComponentPlugin2.setPuckBearing(value: PuckBearingSource) {
    this.puckBearingSource = value
}
