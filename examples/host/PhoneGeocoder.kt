package host

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * The phone's geocoder (a network service on a real phone): it answers every reverse lookup with
 * the address the scenario's location step gives (`"address": {...}`), or with none.
 */
@Implements(Geocoder::class)
class PhoneGeocoder {

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

    companion object {
        @Volatile
        var addresses: List<Address> = emptyList()

        @Resetter
        @JvmStatic
        fun reset() {
            addresses = emptyList()
        }
    }
}
