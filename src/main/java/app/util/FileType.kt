/*
 * Enum whose fromRawValue maps any unmatched string to None instead of throwing.
 */
package app.util

import com.beltaro.common.utility.extension.EnumRawValuable

enum class FileType(override val rawValue: String) : EnumRawValuable<String> {
    FirmwareImage("firmwareImage"),
    Txt("txt"),
    None("none"),
    Other("other");

    companion object {
        fun fromRawValue(value: String): FileType {
            return values().find { it.rawValue == value } ?: None
        }
    }
}
