/*
 * Lists the three roles an access point can hold: root, mesh or unknown.
 */
package com.beltaro.dal.deviceDriver.common.type.node

enum class APRole {
    ROOT,
    MESH,
    UNKNOWN
}
