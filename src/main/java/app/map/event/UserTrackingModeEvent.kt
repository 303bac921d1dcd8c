/*
 * Reports a change of user tracking mode by adding follow fields to an optional base payload.
 */
package app.map.event

import android.view.View
import app.mapbox3.MapEventKey
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.rnmapbox.rnmbx.components.location.i_2

class UserTrackingModeEvent constructor(view: View?, private val userTrackingMode: Int, private val basePayload: WritableMap? = null) : AbstractMapEvent(view, "usertrackingmodechange") {

  override val payload: WritableMap
    get() {
      // The base payload is copied first, so the fields are written into the copy and basePayload
      // keeps its own entries.
      val eventData: WritableMap = basePayload?.copy() ?: Arguments.createMap()
      // any non-zero tracking mode means the user location is followed
      eventData.putBoolean("followUserLocation", userTrackingMode != 0)
      eventData.putString("followUserMode", i_2.a.a(userTrackingMode))

      return eventData
    }

  /**
   * key for updating events
   */
  override val key: String
    get() {
      return MapEventKey.MAP_USER_TRACKING_MODE_CHANGE.key
    }
}
