/*
 * Implemented by views that accept an InterceptTouchEventListener for interception decisions.
 */
package gesture

interface InterceptTouchEventHost {
    fun setOnInterceptTouchEventListener(onInterceptTouchEvent: InterceptTouchEventListener)
}
