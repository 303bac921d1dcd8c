/*
 * Lists interface kinds, each paired with its raw string form.
 */
package com.beltaro.features.site.model

enum class NetworkInterfaceType(val rawValue: String) {
    Wifi("wifi"),
    Cellular("cellular"),
    WiredEthernet("wiredEthernet"),
    Other("other")
}
