/*
 * Queues log entries onto a background HandlerThread and writes them through a FileLogWriter that
 * is opened when the logger is built. log() wraps its arguments in a LogEntry and posts it as a
 * MSG_LOGGER Message. The handler on the background looper unpacks the entry and calls write. File
 * writes therefore run off the caller's thread, one at a time, in the order they were sent.
 */
package app.diagnostics

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.dravifen.FileLogWriter

private const val MSG_LOGGER = 150

class AsyncLogger() {

    class LogEntry(
        val priority: Int,
        val tag: String,
        val message: String?,
        val throwable: Throwable?)

    private val writer: FileLogWriter? = FileLogWriter().apply { open() }
    private var handler: Handler? = null

    init {
        val handlerThread = HandlerThread("MyHandlerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()

        // Get the looper from the handler thread
        val looper = handlerThread.looper
        handler = object : Handler(looper) {

            override fun handleMessage(msg: Message) {
                if (msg.what == MSG_LOGGER) {
                    val entry = msg.obj as LogEntry
                    writer?.write(entry.priority, entry.tag, entry.message, entry.throwable)
                }
            }

        }
    }

    companion object {

    }

    fun log(priority: Int, tag: String, message: String?, t: Throwable?) {
        // An entry with neither a message nor a throwable is dropped before anything is queued.
        if (message == null && t == null) {
            return
        }

        handler?.let {
            it.sendMessage(Message.obtain(it, MSG_LOGGER, LogEntry(priority, tag, message, t)))
        }
    }
}
