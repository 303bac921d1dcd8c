/*
 * Turns WifiConnector fallback off when an action starts and back on when it fails. Both steps
 * depend on isWiFiCheckDisabled, which returns true here unless a subclass overrides it.
 */
package com.beltaro.service.device.actionPerformer

import app.action.StepActionBase
import app.wifi2.WifiConnector
import com.beltaro.common.library.job.model.JobStepAction

open class WiFiCheckDisableBasePerformer : StepActionBase(), JobActionWifiContextable {
  override fun isWiFiCheckDisabled(): Boolean {
    return true
  }

  override fun onActionFail(jobStepAction: JobStepAction) {
    super.onActionFail(jobStepAction)
    if (isWiFiCheckDisabled()) {
      WifiConnector.fallbackEnabled = true
    }
  }

  override fun onActionStart(jobStepAction: JobStepAction) {
    super.onActionStart(jobStepAction)
    if (isWiFiCheckDisabled()) {
      WifiConnector.fallbackEnabled = false
    }
  }
}
