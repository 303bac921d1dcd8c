package app.map.event

import com.facebook.react.bridge.WritableMap

/**
 * Shared contract for map events. isSendable decides sending, and toJSON builds the map JavaScript
 * processes.
 */
interface MapEvent {
  /**
   * Should this event be sent to Javascript land?
   */
  fun isSendable(): Boolean

  /**
   * The Map View id associated with the event
   */
  val viewId: Int

  /**
   * The event's timestamp
   */
  val timestamp: Long

  /**
   * The event's key
   */
  val key: String

  /**
   * The event's type
   */
  val type: String

  /**
   * This method has to format the event so javascript can process it
   */
  fun toJSON(): WritableMap
}
