/*
 * Callback asked whether a ViewGroup should intercept a given MotionEvent.
 */
package gesture

import android.view.MotionEvent
import android.view.ViewGroup

interface InterceptTouchEventListener {
    fun onInterceptTouchEvent(view: ViewGroup, event: MotionEvent): Boolean
}
