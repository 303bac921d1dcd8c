/*
 * Radio band selections, each paired with the raw string for that frequency choice.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.EnumRawValuable

enum class RadioPolicy(override val rawValue: String) : EnumRawValuable<String> {
    Freq2dot4Ghz("FREQ_2GHZ"),
    Freq5Ghz("FREQ_5GHZ"),
    All("FREQ_2_5_GHZ")
}
