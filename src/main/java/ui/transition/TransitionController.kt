/*
 * Stores the latest TransitionReason and derives two flags from it: DEVELOPER_ANIMATION counts as
 * both programmatic and interactive, and NONE counts as neither.
 */
package ui.transition

class TransitionController {
    private var reason: TransitionReason = TransitionReason.NONE

    val isProgrammatic: Boolean
        get() = reason == TransitionReason.DEVELOPER_ANIMATION || reason == TransitionReason.SDK_ANIMATION

    val isInteractive: Boolean
        get() = reason == TransitionReason.USER_GESTURE || reason == TransitionReason.DEVELOPER_ANIMATION

    fun setReason(reason: TransitionReason) {
        this.reason = reason
    }
}
