/*
 * Holds a codec class name plus optional source file paths.
 */
package com.beltaro.dal.deviceDriver.driver.model

class APICodec {
    var codecClassName: String? = null
    var sourceFile: String? = null
    var commonSourceFile: String? = null
}
