/*
 * Deployment stages, each with a lowercase string form in rawValue.
 */
package com.beltaro.features.device.model

enum class DeviceDeployState(val rawValue: String) {
    SCAN("scan"), VALIDATED("validated"), DEPLOYING("deploying"), DEPLOYED("deployed")
}
