package com.beltaro.dal.deviceDriver.driver.model

/**
 * This class contains the methods (in driver language) the data access layer supports.
 *
 */
enum class DriverMethod {
    /**
     * Constants have no raw value, so parsing needs these exact upper-case names.
     */
    READ,
    WRITE,
    OPERATION,
    PROCESS,
    SUBSCRIBE,   ///< to subscribe some topic
    UNSUBSCRIBE, ///< to unsubscribe some topic
    UNKNOWN
}
