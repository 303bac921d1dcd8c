package com.beltaro.dal.deviceDriver.codec.string

/**
 *  Mix-in describing the Throwable properties of a management protocol error.
 */

interface MgmtProtocolExceptionMixIn {
    /**
     * These member names match Throwable's getters, so a Throwable subclass can implement this
     * interface directly.
     */
    val stackTrace: Array<StackTraceElement>
    val suppressed: Array<Throwable>
    val cause: Throwable?
    val localizedMessage: String?
}
