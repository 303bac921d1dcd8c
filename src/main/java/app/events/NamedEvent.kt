/*
 * Carries a caller-chosen name and optional WritableMap payload as a React Native event for the
 * given surface and view.
 */
package app.events

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class NamedEvent(
    private val eventName: String,
    private val eventData: WritableMap?,
    surfaceId: Int,
    viewTag: Int
) : Event<NamedEvent>(surfaceId, viewTag) {
    override fun getEventName() = eventName
    override fun getEventData() = eventData
}
