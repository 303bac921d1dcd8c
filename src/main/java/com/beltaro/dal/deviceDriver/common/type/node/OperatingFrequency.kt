/*
 * Maps radio band labels to enum constants and back. toString returns the label, so
 * of(c.toString()) gives c again for every constant.
 */
package com.beltaro.dal.deviceDriver.common.type.node

enum class OperatingFrequency(private val frequency: String) {
    Unknown("unknown"),
    FREQ_2GHZ("2.4GHz"),
    FREQ_5GHZ("5GHz"),
    FREQ_2_5_GHZ("BOTH");

    override fun toString(): String {
        return this.frequency
    }

    companion object {
        /**
         * Unlike NodeType.of, matching is case-sensitive, so "5ghz" yields Unknown, and null does
         * too.
         */
        fun of(frequency: String?): OperatingFrequency {
            return frequency?.let {
                when (it) {
                    "2.4GHz" -> FREQ_2GHZ
                    "5GHz" -> FREQ_5GHZ
                    "BOTH" -> FREQ_2_5_GHZ
                    else -> Unknown
                }
            } ?: Unknown
        }
    }
}
