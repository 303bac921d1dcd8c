/*
 * Wraps an Android Location as a user location update for JavaScript, without using
 * AbstractMapEvent. Each payload read builds new maps from the location's coordinates, accuracy,
 * bearing and speed. toJSON places that payload under "payload" next to the type.
 */
package app.map.event

import android.location.Location
import app.location.ext.getTimestampMillis
import app.mapbox3.MapEventKey
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.rnmapbox.rnmbx.components.mapview.y_2
import java.util.UUID

class UserLocationEvent constructor(private val location: Location, private val mapView: y_2?) : MapEvent {

  private val uuid: UUID = UUID.randomUUID()

  constructor(location: Location) : this(location, null)

  override fun isSendable(): Boolean {
    return true
  }

  /**
   * Without a map view the id is -1, unlike the 0 that AbstractMapEvent uses.
   */
  override val viewId: Int
    get() = mapView?.id ?: -1

  /**
   * Read anew at each access, so two reads can differ; the time sent in the payload comes from the
   * location instead.
   */
  override val timestamp: Long
    get() = System.currentTimeMillis()

  /**
   * key for updating events
   */
  override val key: String
    get() = MapEventKey.USER_LOCATION_UPDATE.key

  override val type: String
    get() = "userlocationdupdated"

  val payload: WritableMap
    get() {
      val eventData: WritableMap = WritableNativeMap()

      val coords: WritableMap = WritableNativeMap()
      coords.putDouble("longitude", location.longitude)
      coords.putDouble("latitude", location.latitude)
      coords.putDouble("altitude", location.altitude)
      coords.putDouble("accuracy", location.accuracy.toDouble())
      // Heading and course both carry the same bearing value.
      coords.putDouble("heading", location.bearing.toDouble())
      coords.putDouble("course", location.bearing.toDouble())
      coords.putDouble("speed", location.speed.toDouble())

      eventData.putMap("coords", coords)
      // The location's milliseconds are sent as a double.
      eventData.putDouble("timestamp", location.getTimestampMillis().toDouble())

      return eventData
    }

  override fun toJSON(): WritableMap {
    val eventData: WritableMap = Arguments.createMap()
    eventData.putString("type", type)
    eventData.putMap("payload", payload)

    return eventData
  }

}
