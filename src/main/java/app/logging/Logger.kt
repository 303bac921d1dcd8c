package app.logging

/**
 * Logging entry point backed by a lazily created [LogSink].
 * [Tree] is an empty proxy interface, with a no-op instance in [NO_OP].
 */
object Logger {

    interface Tree

    interface LogSink {
        fun setTag(name: String?)
        fun clear()
        fun isEnabled(): Boolean
    }

    @Volatile
    private var sink: LogSink? = null

    @JvmStatic
    fun setTag(name: String) {
        activeSink.setTag(name)
    }

    @JvmStatic
    fun clear() {
        activeSink.clear()
    }

    private val activeSink: LogSink
        get() {
            return sink ?: synchronized(Logger::class.java) {
                sink ?: DefaultLogSink().also { sink = it }
            }
        }

    @JvmStatic
    fun isEnabled(): Boolean {
        return activeSink.isEnabled()
    }

    @JvmField
    val NO_OP: Tree = NoOpTree()

    private class NoOpTree: Tree
}
