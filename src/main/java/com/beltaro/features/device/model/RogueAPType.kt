/*
 * Rogue access point classes, each with a raw string and the state label it maps to.
 */
package com.beltaro.features.device.model

enum class RogueAPType(val rawValue: String) {
    UNCLASSIFIED("unclassified"),
    MALICIOUS("malicious"),
    FRIENDLY("friendly");

    companion object {
        /**
         * Throws NoSuchElementException when no raw value matches exactly, because first is called
         * without a default.
         */
        fun fromString(value: String) = values().first { it.rawValue == value }
    }

    fun state() : String {
        return when (this) {
            UNCLASSIFIED-> "Alert"
            MALICIOUS -> "alertState"
            FRIENDLY -> "knownState"
        }
    }
}
