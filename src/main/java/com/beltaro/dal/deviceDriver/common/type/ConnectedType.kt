/*
 * Lists the ways a device can be connected, with UNKNOWN as the fallback.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class ConnectedType {
    INDIRECT,
    DIRECT,
    HYBIRD,
    UNKNOWN;
}
