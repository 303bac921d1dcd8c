package com.dravifen

import android.content.Context
import android.util.Log
import app.diagnostics.AsyncLogger
import app.diagnostics.LogcatWriter
import app.diagnostics.Redactor
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

class CiscoLogger {
    companion object LogCore {
        /** The companion itself, for callers that reach the logger as `CiscoLogger.logCore`. */
        @JvmField
        val logCore: LogCore = this

        /**
         * Weak so the logger does not keep the Context alive. Once it is collected, file writes
         * are skipped and LogFiles lookups return their fallbacks.
         */
        lateinit var weakContext: WeakReference<Context>

        private var logEnabled: Boolean = false

        private var externalLogger: AsyncLogger? = null

        private var isFileLogEnable: Boolean by FileLogEnabledDelegate()

        var folderName: String = "SampleApp"

        private var redactor: Redactor = Redactor()

        private val logWriter: LogcatWriter = LogcatWriter()

        fun setFileLoggable(isFileLogEnable: Boolean) {
            this.isFileLogEnable = isFileLogEnable
        }

        /**
         * @param isFileLogEnable Boolean to indicate the enable or disable file logging
         */
        fun init(context: Context, isLogEnable: Boolean, isFileLogEnable: Boolean = false, folder: String = "SampleApp") {
            this.weakContext = WeakReference(context)
            logEnabled = isLogEnable
            this.isFileLogEnable = isFileLogEnable
            this.folderName = folder
        }

        fun logVerbose(tag: String?, message: Any?, throwable: Throwable? = null) {
            log(Log.VERBOSE, tag, false, message, throwable)
        }

        fun logWarning(tag: String?, message: Any?, throwable: Throwable? = null) {
            log(Log.WARN, tag, false, message, throwable)

        }

        fun logAssert(tag: String?, message: Any?, throwable: Throwable? = null) {
            log(Log.ASSERT, tag, false, message, throwable)
        }

        fun logDebugUntagged(message: Any?, throwable: Throwable? = null) {
            log(Log.DEBUG, null, false, message, throwable)
        }

        fun logDebug(tag: String?, message: Any?, throwable: Throwable? = null) {
            log(Log.DEBUG, tag, false, message, throwable)
        }

        fun logError(tag: String?, message: Any?, throwable: Throwable? = null) {
            log(Log.ERROR, tag, false, message, throwable)
        }

        fun exportLogs(): String {
            return LogFiles.mergeLogFiles()
        }

        private fun truncateTag(tag: String): String {
            var tag1 = tag
            // Longer tags are cut to 23 chars, the logcat tag limit on older Android versions.
            val maxLogTagLength = 23
            if (tag1.length > maxLogTagLength) {
                tag1 = tag1.substring(0, maxLogTagLength)
            }
            return tag1
        }

        /**
         * Null becomes "Null Message". JSON objects and arrays are pretty-printed with a 4-space
         * indent.
         */
        private fun stringify(any: Any?): String {
            if (any is String) {
                return any
            } else if (any == null) {
                return "Null Message"
            } else {
                val value: String
                if (any is JSONObject) {
                    value = any.toString(4)
                } else if (any is JSONArray) {
                    value = any.toString(4)
                } else {
                    value = any.toString()
                }
                return value
            }
        }

        fun logInfo(tag: String?, message: Any?, throwable: Throwable? = null) {
            log(Log.INFO, tag, false, message, throwable)
        }

        fun logSecurity(message: Any?, throwable: Throwable? = null) {
            log(Log.DEBUG, null, true, message, throwable)
        }

        fun logSecurityWithTag(tag: String?, message: Any?, throwable: Throwable? = null) {
            log(Log.DEBUG, tag, true, message, throwable)
        }

        /**
         * Splits at each newline, then cuts every line into pieces of at most 4000 chars. The
         * newline itself is dropped, an empty line is logged as an empty part, and every part
         * carries the throwable. For example, 9000 chars without newlines give parts of 4000, 4000
         * and 1000.
         */
        private fun logLongMessage(priority: Int, tagValue: String, isSecurity: Boolean, messageValue: String, throwable: Throwable?) {
            messageValue.length.let {
                var offset = 0
                while (offset < it) {
                    var newLine = messageValue.indexOf('\n', offset)
                    newLine = if (newLine != -1) newLine else messageValue.length
                    do {
                        val end = newLine.coerceAtMost(offset + 4000)
                        val part = messageValue.substring(offset, end)
                        log(priority, tagValue, isSecurity, part, throwable)
                        offset = end
                    } while (offset < newLine)
                    // Steps past the newline. At the end of the text this moves past length and
                    // ends the loop.
                    offset++
                }
            }
        }

        /**
         * Send a log message. Without a tag, it is tagged automatically with the class and method name of the invoker.
         * The message can be any object, and will be stringified using the appropriate method based on its type.
         *
         * @param priority (Integer Constant from Log.DEBUG, Log.ERROR etc.) Priority of the message to log.
         * @param tagValue Tag value optionally provided, or a tag will be generated automatically based on the method caller.
         * @param isSecurity Boolean to indicate if the message should be encoded
         * @param any Message string or object representing the normal log message.
         * @param throwable A throwable, if provided it is passed on with the message.
         */
        private fun log(priority: Int, tagValue: String?, isSecurity: Boolean, any: Any?, throwable: Throwable?) {
            // Unless file logging is on, only WARN and above pass. VERBOSE, DEBUG, INFO and
            // security messages are then dropped even when logEnabled is true.
            if (!isFileLogEnable && Log.WARN > priority) return
            var tagValue = tagValue
            if (tagValue == null) {
                // The first frame outside this logger is taken as the invoker. For example, a
                // caller com.x.Foo.bar yields tag "Foo-bar" before truncation.
                val loggerClass = CiscoLogger::class.java.name
                val stackTraceElement = Throwable().stackTrace.firstOrNull {
                    it.className != loggerClass && !it.className.startsWith("$loggerClass$")
                }
                if (stackTraceElement != null) {
                    val className = stackTraceElement.className
                    val methodName = stackTraceElement.methodName
                    tagValue = "${className?.substring(className.lastIndexOf('.') + 1)}-$methodName"
                }
            }

            // Log message
            var message = stringify(any)
            // If no tag could be built, the message is dropped entirely.
            if (tagValue != null) {
                tagValue = truncateTag(tagValue)
                val maxLogLength = 4000
                // Longer messages are split, and each part re-enters log with the truncated tag,
                // so redaction and both sinks run once per part.
                if (message.length > maxLogLength) {
                    logLongMessage(priority, tagValue, isSecurity, message, throwable)
                } else {
                    message = if (isSecurity) redactor.redact(message) else message
                    // logEnabled gates logcat only. File output is decided separately below.
                    if (logEnabled) {
                        logWriter.write(priority, tagValue, message, throwable)
                    }
                    // Logging to the file if enabled
                    if (isFileLogEnable && weakContext.get() != null) {
                        externalLogger?.log(priority, tagValue, message, throwable)
                    }
                }
            }
        }

        class FileLogEnabledDelegate {
            private var fileLogEnabled = false

            operator fun getValue(thisRef: Any?, prop: KProperty<*>): Boolean {
                return fileLogEnabled
            }

            operator fun setValue(thisRef: Any?, prop: KProperty<*>, value: Boolean) {
                fileLogEnabled = value
                if (value) {
                    // Every enable replaces externalLogger with a new AsyncLogger. Disabling keeps
                    // the old instance, but the flag stops writes.
                    externalLogger = AsyncLogger()
                }
            }
        }
    }
}
