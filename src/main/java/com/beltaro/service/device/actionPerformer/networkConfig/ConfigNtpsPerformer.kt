/*
 * Pushes the site's NTP server list to the prepared device as a single job step and reports the
 * outcome through completion. A missing device or NTP list fails immediately with
 * JobContextNotFound without contacting the device.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as AppLogger

class ConfigNtpsPerformer : NetworkConfigBasePerformer() {
  override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
    val device = device
    val siteConfig = siteConfig
    val ntpList = siteConfig?.ntps
    if (device != null && ntpList != null) {
      DeviceServices.instance.setDeviceNtp(device, ntpList) { result ->
        when (result) {
          is Result.Success -> {
            AppLogger.logCore.logDebug(ConfigNtpsPerformer::class.java.simpleName, "ConfigNtpsPerformer set ntps success with ${device.macAddress}")
            // The step is marked completed before success is reported. On failure it is not, and
            // the device's error is passed through unchanged.
            jobStepAction.reportAllCompleted()
            completion(Result.success("ConfigNtpsPerformer success"))
          }
          is Result.Failure -> {
            AppLogger.logCore.logError(ConfigNtpsPerformer::class.java.simpleName, "ConfigNtpsPerformer set ntps failed with ${device.macAddress}, error ${result.error}")
            completion(Result.failure(result.error))
          }
        }
      }
    } else completion(Result.failure(JobError.JobContextNotFound.exception))
  }
}
