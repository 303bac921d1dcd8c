/*
 * Pairs each tool action with the integer code held in rawValue.
 */
package com.beltaro.features.device.model

enum class ApToolAction(val rawValue: Int) {
    EnDisableLed(5),
    BlinkLed(6),
    FactoryDefault(8)
}
