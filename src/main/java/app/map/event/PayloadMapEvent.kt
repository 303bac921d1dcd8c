/*
 * Behaves like MapOnChangeEvent, but is marked sendable so its payload goes to JavaScript.
 */
package app.map.event

import android.view.View
import com.facebook.react.bridge.WritableMap

class PayloadMapEvent(view: View, eventType: String, payload: WritableMap) : MapOnChangeEvent(view, eventType, payload) {

  override fun isSendable(): Boolean {
    return true
  }
}
