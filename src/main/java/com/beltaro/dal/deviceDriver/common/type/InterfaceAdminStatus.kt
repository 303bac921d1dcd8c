/*
 * The administrative state of an interface, read from a device's status text.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class InterfaceAdminStatus {
    ENABLED,
    DISABLED,
    UNKNOWN;

    companion object {
        /**
         * The match ignores case, so "UP" gives ENABLED and "Down" gives DISABLED. Null or any
         * other text gives UNKNOWN.
         */
        fun of(status: String?): InterfaceAdminStatus {
            return status?.let {
                when (it.lowercase()) {
                    "up" -> ENABLED
                    "down" -> DISABLED
                    else -> UNKNOWN
                }
            } ?: run {
                UNKNOWN
            }
        }
    }
}
