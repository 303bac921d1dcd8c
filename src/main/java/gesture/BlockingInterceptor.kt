/*
 * Lets one view, matched by its id, take touch events through this listener until reset.
 * startBlocking stores the id and asks a parent not to intercept. onInterceptTouchEvent then
 * returns true for that view on every action except ACTION_UP. reset clears the id and releases
 * the parent.
 */
package gesture

import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewParent

class BlockingInterceptor : InterceptTouchEventListener {
    // -1 means no view tag is locked
    @Volatile
    private var lockedTag: Int = -1
    private var blockingParent: ViewParent? = null

    private fun releaseParent() {
        blockingParent?.requestDisallowInterceptTouchEvent(false)
        blockingParent = null
    }

    fun startBlocking(tag: Int, blockingParent: ViewParent?) {
        lockedTag = tag
        // Any parent held from an earlier call is released first, so at most one parent is ever
        // kept in the disallowed state.
        releaseParent()

        blockingParent?.let {
            it.requestDisallowInterceptTouchEvent(true)
            this.blockingParent = it
        }
    }

    override fun onInterceptTouchEvent(view: ViewGroup, event: MotionEvent): Boolean {
        val tag = lockedTag
        // Example: with tag 5, a ViewGroup whose id is 5 intercepts ACTION_DOWN and ACTION_MOVE
        // but not ACTION_UP, and views with other ids never intercept.
        return (tag != -1) && (event.action != MotionEvent.ACTION_UP) && (view.id == tag)
    }

    fun reset() {
        lockedTag = -1
        releaseParent()
    }

    private companion object
}
