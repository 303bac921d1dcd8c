/*
 * Physical port kinds: regular, fiber and combo ports plus their stack variants. Each constant's
 * Gson serialized name equals its raw value, so JSON and raw-value lookups use the same strings.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.EnumRawValuable
import com.google.gson.annotations.SerializedName

enum class PortType(override val rawValue: String) : EnumRawValuable<String> {
    @SerializedName("regular")
    Regular("regular"),
    @SerializedName("fiber")
    Fiber("fiber"),
    @SerializedName("comboRegular")
    ComboRegular("comboRegular"),
    @SerializedName("comboFiber")
    ComboFiber("comboFiber"),
    @SerializedName("stack")
    Stack("stack"),
    @SerializedName("stackRegular")
    StackRegular("stackRegular"),
    @SerializedName("stackFiber")
    StackFiber("stackFiber"),
    @SerializedName("stackCombo")
    StackCombo("stackCombo")
}
