/*
 * Maps elapsed animation time to a frame index and to the time of the next frame change, using the
 * per-frame durations and loop count from AnimationInformation. The loop length is the sum of all
 * frame durations, computed once and cached. A loop count of zero means the animation repeats
 * forever. Otherwise, any time past loopCount full loops makes both queries return -1.
 */
package animation

import animation.model.AnimationInformation

class AnimationFrameTimeline(private val animationInformation: AnimationInformation) :
    AnimationFrameProvider {
    /**
     * -1 means the loop length has not been computed yet; once set it is never recomputed, so
     * later changes to frame durations are not seen.
     */
    private var loopDurationMs: Long = -1
    override fun nextFrameChangeTime(animationTimeMs: Long): Long {
        val loopDurationMs = getLoopDurationMs()
        if (loopDurationMs == 0L) return -1
        if (!isInfinite) {
            val animationLoops = animationTimeMs / loopDurationMs
            if (animationLoops >= animationInformation.loopCount()) {
                return -1
            }
        }
        // Example with durations 100, 200, 100 (loop 400) at time 450: the offset is 50, the scan
        // stops once the sum 100 exceeds 50, and the result is 450 + 50 = 500.
        val timeInLoopMs = animationTimeMs % loopDurationMs
        var currentDuration: Long = 0
        for (i in 0 until animationInformation.frameCount()) {
            if (currentDuration > timeInLoopMs) {
                break
            }
            currentDuration += animationInformation.frameDurationAt(i).toLong()
        }
        return animationTimeMs + (currentDuration - timeInLoopMs)
    }

    override fun frameIndexAt(animationTimeMs: Long, lastFrameTimeMs: Long): Int {
        val loopDurationMs = getLoopDurationMs()
        if (loopDurationMs == 0L) {
            // If every duration is zero, 0 >= 0 holds at each step, so the frame picked is the
            // last one.
            return frameIndexInLoop(0)
        }
        if (!isInfinite) {
            val animationLoops = animationTimeMs / loopDurationMs
            if (animationLoops >= animationInformation.loopCount()) {
                return -1
            }
        }
        val timeInLoopMs = animationTimeMs % loopDurationMs
        return frameIndexInLoop(timeInLoopMs)
    }

    /**
     * A time equal to a frame's end belongs to the next frame. With durations 100, 200, 100 at
     * offset 150, the sum reaches 300 at index 2, so frame 1 is returned; offsets past the loop
     * stay on the last frame.
     */
    fun frameIndexInLoop(timeInCurrentLoopMs: Long): Int {
        var currentDuration: Long = 0
        var index = 0
        do {
            currentDuration += animationInformation.frameDurationAt(index).toLong()
            index++
        } while (timeInCurrentLoopMs >= currentDuration && index < animationInformation.frameCount())
        return index - 1
    }

    fun getLoopDurationMs(): Long {
        return if (loopDurationMs != -1L) {
            loopDurationMs
        } else {
            loopDurationMs = 0
            for (i in 0 until animationInformation.frameCount()) {
                loopDurationMs += animationInformation.frameDurationAt(i).toLong()
            }
            loopDurationMs
        }
    }

    val isInfinite: Boolean
        get() = animationInformation.loopCount() == 0

    companion object

}
