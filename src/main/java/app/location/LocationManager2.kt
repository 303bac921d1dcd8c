/*
 * Shares one location engine across the app as a lazily created singleton, handing each fix to
 * registered listeners and, if one is set, to an EngineLocationProvider. Updates run under a
 * reference count: acquire() and release() start them at the first holder and stop them at zero.
 * pause() and resume() suspend and restore them without changing the count, stop() ends them for
 * good, and a displacement change re-registers a running request.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import app.location.engine.Callback2
import app.location.engine.LocationEngine2
import app.location.engine.LocationResult
import app.location.ext.getBestLocationEngine2
import app.location.ext.requestLocationUpdates
import app.permission.PermissionUtils
import com.mapbox.maps.plugin.locationcomponent.LocationProvider

class LocationManager2 private constructor(
    private val context: Context
) :
    Callback2<LocationResult> {

    /**
     * The Context passed to the first get() builds the instance; later arguments are ignored.
     */
    companion object : SingletonHolder<LocationManager2, Context>(::LocationManager2)

    interface LocationListener {
        fun onLocationChanged(location: Location?)
    }

    private var displacement: Float = 0.0f

    private var locationEngine: LocationEngine2? = null

    private val listeners = ArrayList<LocationListener>()

    /**
     * Count of acquire() calls not yet released; resume() restarts updates only while it is
     * positive.
     */
    private var activeCount = 0

    private var isPaused = false

    /**
     * setDisplacement() reads this to decide whether to re-register right away.
     */
    private var isRequesting = false

    private var lastLocation: Location? = null

    private var locationProvider: LocationProvider? = null

    init {
        initEngine()
    }

    private fun initEngine() {
        val ctx = context.applicationContext
        locationEngine = ctx.getBestLocationEngine2()
    }


    @SuppressLint("MissingPermission")
    private fun requestUpdates(clear: Boolean) {
        // Returns before isRequesting is set, so a missing permission leaves the manager marked as
        // not requesting.
        if (!PermissionUtils.hasLocationPermission(context))
            return

        // Drops any earlier registration first, so the engine never holds this callback twice or
        // keeps an old displacement.
        locationEngine?.removeLocationUpdates(this)

        locationEngine?.requestLocationUpdates(
            callback = this,
            looper = Looper.getMainLooper(),
            displacement = displacement
        )
        isRequesting = true
    }

    private fun removeUpdates() {
        locationEngine?.removeLocationUpdates(this)
        isRequesting = false
    }

    private fun stopUpdates() {
        val engine = locationEngine
        if (engine == null)
            return

        removeUpdates()
    }

    fun addListener(listener: LocationListener) {
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    fun stop() {
        stopUpdates()
        // A large negative count keeps later acquire() calls from restarting updates
        this.activeCount = -1000
    }

    fun getLastLocation(callback: Callback2<LocationResult>) {
        // With no engine the failure is reported here, and the safe call below then does nothing,
        // so the callback hears only once.
        if (locationEngine == null) {
            callback.onFailure(Exception("LocationEngine not initialized"))
        }
        try {
            locationEngine?.getLastLocation(CallbackAdapter(callback))
        } catch (e: Exception) {
            Log.w("LocationManager", e)
            callback.onFailure(e)
        }
    }

    fun dispatchLocation(loc: Location?) {
        // Stored even when null, so lastLocation always mirrors the latest dispatch.
        lastLocation = loc
        for (listener in listeners)
            listener.onLocationChanged(loc)
    }


    override fun onSuccess(result: LocationResult) {
        val loc = result.location
        dispatchLocation(loc)

        // Only an EngineLocationProvider is fed; other provider types receive nothing.
        val locProvider = locationProvider as? EngineLocationProvider
        locProvider?.onSuccess(result)
    }

    override fun onFailure(exception: Exception) {

    }

    fun pause() {
        isPaused = true
        stopUpdates()
    }

    fun removeListener(listener: LocationListener) {
        if (listeners.contains(listener))
            listeners.remove(listener)
    }
    fun resume() {
        isPaused = false
        // After stop() the count is negative, so resume() never restarts updates.
        if (activeCount > 0)
            requestUpdates(false)
    }

    fun setDisplacement(distance: Float) {
        this.displacement = distance
        // A new distance takes effect at once only for a running request; otherwise it is used at
        // the next start.
        if (isRequesting)
            requestUpdates(true)
    }

    fun setLocationProvider(value: LocationProvider){
        locationProvider = value
    }

    fun acquire() {
        activeCount++
        if (activeCount == 1) {
            requestUpdates(false)
        }
    }

    fun release() {
        activeCount--
        if (activeCount == 0) {
            stopUpdates()
        }
    }


    /**
     * Passes both outcomes unchanged to the wrapped callback.
     */
    class CallbackAdapter(private val callback: Callback2<LocationResult>) :
        Callback2<LocationResult> {
        override fun onSuccess(result: LocationResult) {
            callback.onSuccess(result)
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }


    }
}
