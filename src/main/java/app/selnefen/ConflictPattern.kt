package app.selnefen

import com.beltaro.common.utility.extension.EnumRawValuable

/**
 * How the site config and the device configs differ. The raw value is sent to JS.
 */
enum class ConflictPattern(override val rawValue: String) : EnumRawValuable<String> {
    MissingFromSite("missingFromSite"),
    MissingFromAllDevice("missingFromAllDevice"),
    Mismatch("mismatch");
}
