/*
 * A map change event that carries a caller-supplied payload, is keyed MAP_ONCHANGE and is not
 * sendable unless a subclass overrides that.
 */
package app.map.event

import android.view.View
import app.mapbox3.MapEventKey
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

open class MapOnChangeEvent constructor(view: View, eventType: String, private val mPayload: WritableMap = Arguments.createMap()) : AbstractMapEvent(view, eventType) {

  override val key: String
    get() {
      return MapEventKey.MAP_ONCHANGE.key
    }

  override fun isSendable(): Boolean {
    return false
  }

  /**
   * Each read returns a new map with mPayload's entries merged in, so a caller can add entries to
   * it without changing mPayload's top level.
   */
  override val payload: WritableMap
    get() {
      val payloadCopy: WritableMap = Arguments.createMap()
      payloadCopy.merge(mPayload)

      return payloadCopy
    }
}
