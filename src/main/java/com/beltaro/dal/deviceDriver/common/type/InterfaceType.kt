/*
 * Interface kinds keyed by the type identifier string a device reports, most of them in the
 * ianaift namespace. of() looks a string up and toString() returns ifType, so of(x.toString())
 * gives back x for every constant.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class InterfaceType(val ifType: String) {
    UNKNOWN("Unknown"),
    IANAITF_BRIDGE("ianaift:bridge"),
    IANAITF_ETHERCAMACD("ianaift:ethernetCsmacd"),
    IANAITF_L2VLAN("ianaift:l2vlan"),
    IANAITF_L3IPVLAN("ianaift:l3ipvlan"),
    IANAITF_LAG("ianaift:ieee8023adLag"),
    WIFI_RADIO("ciscosb-wifi:wifi-radio"),
    WIFI_INTERFACE("ianaift:ieee80211");

    companion object {
        /**
         * The comparison is exact and case-sensitive: "ianaift:l2vlan" matches IANAITF_L2VLAN, but
         * "l2vlan" or null returns UNKNOWN.
         */
        fun of(type: String?): InterfaceType {
            type?.let { stringType ->
                for (interfaceType in values()) {
                    if (stringType == interfaceType.ifType) return interfaceType
                }
                return UNKNOWN
            } ?: run {
                return UNKNOWN
            }
        }
    }

    override fun toString(): String {
        return ifType
    }
}
