/*
 * Applies the site's timezone settings to the prepared device as a single job step. It calls
 * DeviceServices once and turns its result into the completion callback.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as AppLogger

class ConfigTimezonePerformer : NetworkConfigBasePerformer() {
  override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
    // Locals give a stable snapshot for the smart cast. A missing device or timezone fails with
    // JobContextNotFound and skips the device call.
    val device = device
    val siteConfig = siteConfig
    val timezoneSettings = siteConfig?.timezone
    if (device != null && timezoneSettings != null) {
      DeviceServices.instance.setDeviceTimezone(device, timezoneSettings) { result ->
        when (result) {
          is Result.Success -> {
            // Reported before the debug log and before completion. The failure branch never calls
            // reportAllCompleted and forwards the device's error as is.
            jobStepAction.reportAllCompleted()
            AppLogger.logCore.logDebug(ConfigTimezonePerformer::class.java.simpleName, "ConfigTimezonePerformer set timezone success with ${device.macAddress}")
            completion(Result.success("ConfigTimezonePerformer success"))
          }
          is Result.Failure -> {
            AppLogger.logCore.logError(ConfigTimezonePerformer::class.java.simpleName, "ConfigTimezonePerformer set timezone failed with device ${device.macAddress}, error ${result.error}")
            completion(Result.failure(result.error))
          }
        }
      }
    } else completion(Result.failure(JobError.JobContextNotFound.exception))
  }
}
