/*
 * Reasons a transition runs; NONE is TransitionController's starting value.
 */
package ui.transition

enum class TransitionReason {
    NONE,
    USER_GESTURE,
    DEVELOPER_ANIMATION,
    SDK_ANIMATION
}
