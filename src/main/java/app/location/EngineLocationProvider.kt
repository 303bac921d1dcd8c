/*
 * Bridges a location engine to the map's location plugin: the class implements the plugin's
 * provider interface and also receives the engine's callbacks itself. Updates start when the first
 * consumer registers and stop when the last one leaves. Each fix received is turned into a point
 * and a bearing for every registered consumer.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import app.location.engine.Callback2
import app.location.engine.LocationEngine2
import app.location.engine.LocationResult
import app.location.ext.getBestLocationEngine2
import app.location.ext.requestLocationUpdates
import app.permission.PermissionUtils
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.locationcomponent.LocationConsumer
import com.mapbox.maps.plugin.locationcomponent.LocationProvider

class EngineLocationProvider(private val context: Context) : LocationProvider, Callback2<LocationResult> {

    /**
     * Picked once from the application context; if it is null, every engine call below is silently
     * skipped.
     */
    private var engine: LocationEngine2? = getBestLocationEngine2(context.applicationContext)

    private val consumers = ArrayList<LocationConsumer>()

    @SuppressLint("MissingPermission")
    fun startUpdates() {
        // Without location permission nothing is requested, yet consumers can still register and
        // the last-location lookup still runs.
        if (!PermissionUtils.hasLocationPermission(context))
            return
        engine?.requestLocationUpdates(
            callback = this,
            looper = Looper.getMainLooper(),
            displacement = null
        )
    }

    fun stopUpdates() {
        engine?.removeLocationUpdates(this)
    }

    fun dispatchLocation(loc: Location) {
        for (c in consumers) {
            // Point.fromLngLat expects longitude before latitude, the reverse of the usual
            // latitude/longitude order.
            c.onLocationUpdated(
                *arrayOf(Point.fromLngLat(loc.longitude, loc.latitude))
            )
            c.onBearingUpdated(
                *doubleArrayOf(loc.bearing.toDouble())
            )
        }
    }

    override fun onSuccess(locationEngineResult: LocationResult) {
        locationEngineResult.location?.let { loc ->
            dispatchLocation(loc)
        }
    }

    override fun onFailure(e: Exception) {

    }

    override fun registerLocationConsumer(locationConsumer: LocationConsumer) {
        // Checked before the add, so only the first consumer starts updates.
        if (consumers.isEmpty())
            startUpdates()
        consumers.add(locationConsumer)
        // Asks for the last known fix so consumers get a position before the next regular update;
        // the result goes to every consumer, not just the new one.
        engine?.getLastLocation(this)
    }

    override fun unRegisterLocationConsumer(locationConsumer: LocationConsumer) {
        consumers.remove(locationConsumer)
        if (consumers.isEmpty())
            stopUpdates()
    }
}
