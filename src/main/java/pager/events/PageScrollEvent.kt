/*
 * Carries a pager's scroll position and fractional offset to the React Native JS side as a
 * topPageScroll event for the view with the given tag. dispatch builds a map of both values and
 * hands it to the emitter.
 */
package pager.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

class PageScrollEvent(viewTag: Int, private val mPosition: Int, offset: Float): Event<PageScrollEvent>(viewTag) {
    /**
     * Infinite or NaN offsets become 0, so the JS side receives only finite numbers.
     */
    private val offset: Float = if (offset.isInfinite() || offset.isNaN()) 0.0f else offset

    private fun buildEventParams(): WritableMap {
        return Arguments.createMap().apply {
            putInt("position", mPosition)
            putDouble("offset", offset.toDouble())
        }
    }

    override fun dispatch(rctEventEmitter: RCTEventEmitter) {
        rctEventEmitter.receiveEvent(viewTag, eventName, buildEventParams())
    }

    override fun getEventName(): String {
        return "topPageScroll"
    }

    companion object {
    }

}
