/*
 * Declares whether a job action disables the Wi-Fi check.
 */
package com.beltaro.service.device.actionPerformer

interface JobActionWifiContextable {
  fun isWiFiCheckDisabled(): Boolean
}
