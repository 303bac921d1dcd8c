/*
 * Tells read operations on a capability apart from write operations.
 */
package com.beltaro.dal.deviceDriver.common.type.node

enum class CapabilityOperationType {
    READ,
    WRITE
}
