/*
 * Checks the location flow behind the JavaScript HelpService, using Robolectric's LocationManager
 * shadow to feed fixes. A request finishes with a locationFinished event even with no fix, and
 * once a main screen listens, a GPS fix is kept over a later network fix. The JsHost records each
 * message that carries an event name, and latitude() reads the stored latitude back through
 * getLocationInfo.
 */
package com.beltaro.service.help

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.beltaro.features.main.activity.MainActivity
import host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Messages that carry no "event" key are ignored; the list is locked each time it is written.
     */
    private val js = JsHost { if (it.has("event")) synchronized(events) { events.add(it.getString("event")) } }
    private val locations = shadowOf(context.getSystemService(LocationManager::class.java))

    /**
     * Calls getLocationInfo, pumps up to 1000 ms until the call settles, and reads
     * resolve.latitude; a rejected or unsettled call throws.
     */
    private fun latitude(): Double {
        val call = js.call("HelpService", "getLocationInfo", JSONArray())
        js.pump(1000) { call.settled }
        return call.result!!.getJSONObject("resolve").getDouble("latitude")
    }

    private fun fix(provider: String, latitude: Double) {
        // The fix is stamped with the current time, and the 500 ms pump lets the app handle it.
        locations.simulateLocation(Location(provider).apply { this.latitude = latitude; longitude = 1.0; time = System.currentTimeMillis() })
        js.pump(500)
    }

    @Test
    fun withoutAnyFixTheRequestStillFinishesAndAGpsFixOutranksLaterNetworkFixes() {
        // Permissions, location and both providers are set before the main screen starts.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setLocationEnabled(true)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { locations.setProviderEnabled(it, true) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        js.pump(300)
        // Startup events are cleared so the next check sees only the request's events.
        events.clear()
        val before = latitude()

        // No fix anywhere: the request ends all the same (and stops the platform updates).
        js.call("HelpService", "requestLocation", JSONArray())
        // Waits up to 1000 ms for the event, with no fix sent at all.
        js.pump(1000) { "locationFinished" in events }
        assertEquals(listOf("locationFinished"), events)
        // With no fix, the stored latitude is the same as before.
        assertEquals(before, latitude(), 0.0)

        // A main screen started with location on listens again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        fix(LocationManager.NETWORK_PROVIDER, 20.0)
        assertEquals(20.0, latitude(), 0.0)
        // GPS 10.0 after network 20.0 replaces it; the later network 30.0 does not, so 10.0 stays.
        fix(LocationManager.GPS_PROVIDER, 10.0)
        fix(LocationManager.NETWORK_PROVIDER, 30.0)
        assertEquals(10.0, latitude(), 0.0)
    }
}
