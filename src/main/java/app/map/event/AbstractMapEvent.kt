/*
 * Base for map view events: it records the view id and creation time once and wraps a subclass
 * payload with the event type for JavaScript.
 */
package app.map.event

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

abstract class AbstractMapEvent(view: View?, private val mEventType: String) : MapEvent {

  private val mViewId: Int

  private val mTimestamp: Long

  init {
    mTimestamp = System.currentTimeMillis()
    // Without a view, the id is 0.
    mViewId = view?.id ?: 0
  }

  constructor(eventType: String) : this(null, eventType)

  override val type: String get() = mEventType

  override fun isSendable(): Boolean = true

  override val timestamp: Long get() = mTimestamp

  override val viewId: Int get() = mViewId

  abstract val payload: WritableMap

  /**
   * Reads payload once per call and merges its entries into a new map, which is placed under
   * "payload" next to "type".
   */
  override fun toJSON(): WritableMap {
    val eventData: WritableMap = Arguments.createMap()
    eventData.putString("type", type)

    val eventPayload: WritableMap = Arguments.createMap()
    eventPayload.merge(payload)

    eventData.putMap("payload", eventPayload)

    return eventData
  }
}
