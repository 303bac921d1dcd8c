/*
 * Gives named access to the ring progress bar's generated attribute array and to the position of
 * each attribute within it.
 */
package resources

import com.beltaro.R

/**
 * The styleable attribute ids of [com.beltaro.features.common.movableProgressBar.RingCapsuleProgressBar].
 */
object Styleable {
    /**
     * The array to pass to obtainStyledAttributes; each value below is an index into the
     * TypedArray that call returns, not an attribute id.
     */
    val RingCapsuleProgressBar: IntArray = R.styleable.RingCapsuleProgressBar
    val RingCapsuleProgressBar_strokeWidth: Int = R.styleable.RingCapsuleProgressBar_strokeWidth
    val RingCapsuleProgressBar_trackColor: Int = R.styleable.RingCapsuleProgressBar_trackColor
    val RingCapsuleProgressBar_fillColor: Int = R.styleable.RingCapsuleProgressBar_fillColor
    val RingCapsuleProgressBar_progressColor: Int = R.styleable.RingCapsuleProgressBar_progressColor
    val RingCapsuleProgressBar_failureColor: Int = R.styleable.RingCapsuleProgressBar_failureColor
    val RingCapsuleProgressBar_warningColor: Int = R.styleable.RingCapsuleProgressBar_warningColor
    val RingCapsuleProgressBar_progress: Int = R.styleable.RingCapsuleProgressBar_progress
    val RingCapsuleProgressBar_maxProgress: Int = R.styleable.RingCapsuleProgressBar_maxProgress
}
