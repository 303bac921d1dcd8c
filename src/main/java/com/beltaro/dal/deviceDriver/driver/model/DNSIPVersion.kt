/*
 * Maps DNS address families to numbers; value gives each number as tag text.
 */
package com.beltaro.dal.deviceDriver.driver.model

enum class DNSIPVersion(private val rawValue: Int) {
    UNKNOWN(0),
    IPV4(1),
    IPV6(2),
    IPV6Z(3);

    val value: String
        get() = rawValue.toString()

    companion object {
        const val tagName = "addrType"
    }
}
