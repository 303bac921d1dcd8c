/*
 * Maps VLAN kinds to their raw integer codes.
 */
package com.beltaro.dal.deviceDriver.driver.model

enum class VLANType(val rawValue: Int) {
    Normal(2)
}
