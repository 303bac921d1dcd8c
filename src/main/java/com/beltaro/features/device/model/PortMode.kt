/*
 * Enumerates the modes a device port can be in, pairing each with a raw string and, for most of
 * them, a numeric admin-mode code.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.EnumRawValuable

enum class PortMode(override val rawValue: String) : EnumRawValuable<String> {
    General("general"),
    Access("access"),
    Trunk("trunk"),
    Tunnel("tunnel"),
    PrivateVlanPromiscuous("privateVlanPromiscuous"),
    PrivateVlanHost("privateVlanHost"),
    Customer("customer"),
    VlanMappingTunnel("vlanMappingTunnel"),
    VlanMappingOneToOne("vlanMappingOneToOne"),
    Unknown("unknown");

    /**
     * Tunnel and Unknown fall through to the else branch and yield an empty string, so callers get
     * no admin code for them.
     */
    val switchPortModeAdmin: String
        get() = when (this) {
            General -> "10"
            Access -> "11"
            Trunk -> "12"
            PrivateVlanPromiscuous -> "13"
            PrivateVlanHost -> "14"
            Customer -> "15"
            VlanMappingTunnel -> "16"
            VlanMappingOneToOne -> "17"
            else -> ""
        }
}
