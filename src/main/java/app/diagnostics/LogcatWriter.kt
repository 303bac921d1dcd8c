/*
 * Forwards one log call to android.util.Log at the level that matches priority; a priority outside
 * VERBOSE through ASSERT is ignored.
 */
package app.diagnostics

import android.util.Log

class LogcatWriter {

    fun write(
        priority: Int,
        tag: String,
        message: String?,
        t: Throwable?
    ) {
        // Only the calls without a throwable use this empty-string fallback; the throwable
        // overloads and the ASSERT path get message unchanged.
        val log = message ?: ""

        when (priority) {
            Log.VERBOSE -> if (t == null) Log.v(tag, log) else Log.v(tag, message, t)
            Log.DEBUG -> if (t == null) Log.d(tag, log) else Log.d(tag, message, t)
            Log.INFO -> if (t == null) Log.i(tag, log) else Log.i(tag, message, t)
            Log.WARN -> if (t == null) Log.w(tag, log) else Log.w(tag, message, t)
            Log.ERROR -> if (t == null) Log.e(tag, log) else Log.e(tag, message, t)
            Log.ASSERT -> if (t == null) Log.wtf(tag, message) else Log.wtf(tag, message, t)
            else -> {}
        }
    }
}
