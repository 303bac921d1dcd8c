/*
 * The operational state of an interface, parsed from text. toString returns the lowercase form
 * held in ifStatus.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class InterfaceStatus(private val ifStatus: String) {
    UNKNOWN("unknown"),
    UP("up"),
    DOWN("down"),
    TESTING("testing");

    companion object {
        /**
         * The match ignores case. Null or unmatched text, for example "dormant", returns UNKNOWN.
         */
        fun of(status: String?): InterfaceStatus {
            return status?.let {
                when (it.lowercase()) {
                    "up" -> UP
                    "down" -> DOWN
                    "testing" -> TESTING
                    else -> UNKNOWN
                }
            } ?: run {
                UNKNOWN
            }
        }
    }

    override fun toString(): String {
        return ifStatus
    }
}
