/*
 * Lists visibility states, each with an integer code, and maps a code back to its state.
 */
package app.image

enum class VisibilityState(val value: Int) {
    UNKNOWN(-1),
    VISIBLE(1),
    INVISIBLE(2);

    companion object {
        /**
         * Kept once because each values() call returns a new array copy.
         */
        private val VALUES = values()
        /**
         * Linear search; an unmatched code such as 0 returns null.
         */
        fun fromValue(value: Int): VisibilityState? {
            for (state in cachedValues) {
                if (state.value == value) {
                    return state
                }
            }
            return null
        }

        val cachedValues: Array<VisibilityState>
            get() = VALUES
    }
}
