/*
 * Defines authorization kinds with integer raw values; only Normal exists.
 */
package com.beltaro.dal.deviceDriver.driver.model

internal enum class AuthorizationType (val rawValue: Int) {
    Normal(1)
}
