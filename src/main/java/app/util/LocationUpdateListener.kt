package app.util

import android.location.Location
import android.location.LocationListener

/**
 * Hands every platform fix (GPS or network provider) to LocationHelper.parseAddress.
 */
class LocationUpdateListener : LocationListener {
    override fun onLocationChanged(location: Location) {
        LocationHelper.parseAddress(location.provider ?: "", location)
    }
}
