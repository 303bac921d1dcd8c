/*
 * Reports a pager's scroll state string to the React Native JS side as a topPageScrollStateChanged
 * event for the tagged view. dispatch wraps the string under pageScrollState and sends it through
 * the emitter.
 */
package pager.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

class PageScrollStateChangedEvent(viewTag: Int, private val mPageScrollState: String): Event<PageScrollStateChangedEvent>(viewTag) {
     override fun getEventName(): String {
         return "topPageScrollStateChanged"
     }

    private fun buildEventParams(): WritableMap {
        return Arguments.createMap().apply {
            putString("pageScrollState", mPageScrollState)
        }
    }

    override fun dispatch(rctEventEmitter: RCTEventEmitter) {
        // eventName resolves to getEventName(), so the emitted name matches the override above.
        rctEventEmitter.receiveEvent(viewTag, eventName, buildEventParams())
    }

    companion object {
    }
}
