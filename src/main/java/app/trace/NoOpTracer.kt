package app.trace

/**
 * No-op tracing hooks: nothing is recorded and section handles are always null.
 */
object NoOpTracer {
    @JvmStatic fun isEnabled(): Boolean = false
    @JvmStatic fun beginSection(sectionName: String?): Any? = null
    @JvmStatic fun beginAsyncSection(token: Any?, sectionName: String?): Any? = null
    @JvmStatic fun endSection(token: Any?) {}
    @JvmStatic fun endSectionWithError(token: Any?, th: Throwable) {}
    /**
     * Returns the runnable unchanged, so wrapping never alters what runs.
     */
    @JvmStatic fun wrapRunnable(runnable: Runnable?, runnableName: String?): Runnable? = runnable
}
