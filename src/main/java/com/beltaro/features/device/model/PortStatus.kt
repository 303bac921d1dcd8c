/*
 * Port link states, each with a raw string that matches its Gson serialized name.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.EnumRawValuable
import com.google.gson.annotations.SerializedName

enum class PortStatus(override val rawValue: String) : EnumRawValuable<String> {
    @SerializedName("up")
    Up("up"),
    @SerializedName("down")
    Down("down"),
    @SerializedName("standby")
    Standby("standby"),
    /**
     * Without a SerializedName annotation, Gson uses the constant name Unknown rather than the raw
     * value.
     */
    Unknown("unknown")
}
