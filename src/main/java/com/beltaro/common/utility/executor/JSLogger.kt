/*
 * Sends JS log messages to CiscoLogger with the tag as a prefix: log at info level, logSecurity at
 * warning level.
 */
package com.beltaro.common.utility.executor

import com.dravifen.CiscoLogger

class JSLogger {

    lateinit var tag: String

    /**
     * Call this first, because log or logSecurity before it throws on the unset lateinit tag.
     */
    fun logger(tag: String): JSLogger {
        this.tag = tag
        return this
    }

    fun log(message: String) {
        CiscoLogger.logCore.logInfo(JSLogger::class.java.simpleName, "JSLogger:${this.tag}:$message")
    }

    fun logSecurity(message: String) {
        CiscoLogger.logCore.logWarning(JSLogger::class.java.simpleName, "JSLogger:${this.tag}:$message")
    }
}
