/*
 * Whether a node has fully or only partially joined.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class JoinState {
    FULL_JOINED,
    PARTIAL_JOINED;
}
