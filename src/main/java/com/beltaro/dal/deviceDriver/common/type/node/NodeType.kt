/*
 * Maps device-kind strings to enum constants, each of which carries its lowercase raw value to
 * satisfy the EnumRawValuable contract.
 */
package com.beltaro.dal.deviceDriver.common.type.node

import com.beltaro.common.utility.extension.EnumRawValuable

enum class NodeType(override val rawValue: String) : EnumRawValuable<String> {
    Unknown("unknown"),
    Router("router"),
    Switch("switch"),
    Wlc("wlc"),
    Wap("wap");

    companion object {
        /**
         * Matching ignores case, so "WAP" yields Wap, while null or any unlisted string yields
         * Unknown.
         */
        fun of(type: String?): NodeType {
            return type?.lowercase()?.let {
                when (it) {
                    "router" -> Router
                    "switch" -> Switch
                    "wlc" -> Wlc
                    "wap" -> Wap
                    else -> Unknown
                }
            } ?: Unknown
        }
    }
}
