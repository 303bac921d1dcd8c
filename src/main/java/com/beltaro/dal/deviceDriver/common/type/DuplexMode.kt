/*
 * Link duplex modes, each carrying its lowercase text form in rawValue.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class DuplexMode(val rawValue: String) {
    HALF("half"),
    FULL("full"),
    AUTO("auto"),
    UNKNOWN ("unknown");
}
