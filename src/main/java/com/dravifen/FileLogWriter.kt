package com.dravifen

import android.util.Log
import java.io.File
import java.io.FileWriter

/**
 * Appends log lines to the current log file, [LogFiles.getCurrentLogPath]. When that file would
 * pass [maxFileSize] it becomes log 1, replacing the older one, and a new log 0 begins, so
 * [LogFiles.mergeLogFiles] reads the older lines first.
 */
class FileLogWriter(private val maxFileSize: Long = 1024 * 1024) {

    fun open() {
        File(LogFiles.getCurrentLogPath()).parentFile?.mkdirs()
    }

    /**
     * Writes one line "time level/tag: message", followed by the stack trace of [t] if there is
     * one. The line is dropped when the storage has no room for it.
     */
    fun write(priority: Int, tag: String, message: String?, t: Throwable?) {
        val line = buildString {
            append(LogFiles.formatTime(System.currentTimeMillis())).append(' ')
            append("VDIWEA".getOrElse(priority - Log.VERBOSE) { '?' }).append('/').append(tag).append(": ")
            append(message ?: "")
            if (t != null) append('\n').append(Log.getStackTraceString(t))
            append('\n')
        }
        val current = File(LogFiles.getCurrentLogPath())
        if (current.length() + line.length > maxFileSize) {
            rotate(current)
        }
        if (!LogFiles.hasSpaceFor(line.length.toDouble())) return
        current.parentFile?.mkdirs()
        FileWriter(current, true).use { it.write(line) }
    }

    private fun rotate(current: File) {
        val older = File(LogFiles.getLogFilePath(1))
        older.delete()
        current.renameTo(older)
    }
}
