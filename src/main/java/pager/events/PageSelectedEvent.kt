/*
 * Tells the React Native JS side which page index a pager selected, as a topPageSelected event
 * whose map holds the index under position.
 */
package pager.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

class PageSelectedEvent(viewTag: Int, private val mPosition: Int): Event<PageSelectedEvent>(viewTag) {

    override fun getEventName(): String {
        return "topPageSelected"
    }

    /**
     * Returning false keeps every selection event, instead of letting the dispatcher merge it with
     * a pending event of the same name and view.
     */
    override fun canCoalesce(): Boolean {
        return false
    }

    private fun buildEventParams(): WritableMap {
        return Arguments.createMap().apply {
            putInt("position", mPosition)
        }
    }

    override fun dispatch(rctEventEmitter: RCTEventEmitter) {
        rctEventEmitter.receiveEvent(viewTag, eventName, buildEventParams())
    }

    companion object {
    }

}
