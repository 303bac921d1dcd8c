/*
 * Runs a callback whenever the pending count is zero or below, after a decrement or when the
 * callback is set. The callback can fire more than once, and it runs while the lock is held.
 */
package app.util

class CompletionCounter {
    private var pendingCount = 0
    private var onCompleted: (() -> Unit)? = null

    @Synchronized
    fun increment() {
        pendingCount++
    }

    @Synchronized
    fun decrement() {
        pendingCount--
        invokeIfIdle()
    }

    @Synchronized
    fun setOnCompleted(onCompleted: () -> Unit) {
        this.onCompleted = onCompleted
        invokeIfIdle()
    }

    private fun invokeIfIdle() {
        if (pendingCount <= 0) {
            this.onCompleted?.invoke()
        }
    }
}
