/*
 * Lists the WLAN security modes, each tied through EnumRawValuable to the raw string used for it,
 * such as CWA for CentralWebAuth.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.extension.EnumRawValuable

enum class WlanSecurityPolicy(override val rawValue: String) : EnumRawValuable<String> {
    Wpa2Personal("WPA2_PERSONAL"),
    Wpa3Personal("WPA3_PERSONAL"),
    Wpa2Wpa3Personal("WPA2/WPA3_PERSONAL"),
    Wpa2Enterprise("WPA2_ENTERPRISE"),
    Open("OPEN"),
    CentralWebAuth("CWA")
}
