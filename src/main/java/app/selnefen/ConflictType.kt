package app.selnefen

import com.beltaro.common.utility.extension.EnumRawValuable

/**
 * The setting a site/device configuration conflict is about. The raw value is sent to JS.
 */
enum class ConflictType(override val rawValue: String) : EnumRawValuable<String> {
    DNS("dns"),
    NTP("ntp"),
    Timezone("timezone"),
    RfMonitoring("rfMonitoring"),
    Vlan("vlan"),
    Wireless("wireless");
}
