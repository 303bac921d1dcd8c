/*
 * Applies the site's DNS settings to the prepared device as one job step. The server list is
 * written first through DeviceServices. Only after that succeeds is a switch given a second call
 * for the domain name, so completion fires from whichever call ends the chain. Every path calls
 * completion once, and success is sent only after the step is reported completed.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.setDnsDomainName
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as AppLogger

class ConfigDnsPerformer : NetworkConfigBasePerformer() {
  override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
    // Copied into locals so the null check can smart-cast and the nested callbacks keep using
    // these same references.
    val device = device
    val siteConfig = siteConfig
    val dnsList = siteConfig?.dns
    // A missing device or DNS entry fails the step with JobContextNotFound before any device call.
    if (device != null && dnsList != null) {
      DeviceServices.instance.setDeviceDns(device, dnsList) { result ->
        when (result) {
          is Result.Success -> {
            AppLogger.logCore.logDebug(ConfigDnsPerformer::class.java.simpleName, "ConfigDnsPerformer set dns success with ${device.macAddress}")
            // Switches additionally need the DNS domain name applied
            if (device.isSwitch) {
              AppLogger.logCore.logDebug(ConfigDnsPerformer::class.java.simpleName, "ConfigDnsPerformer need set dns domain name ${dnsList.domainName} for switch...")
              DeviceServices.instance.setDnsDomainName(device, dnsList) {
                when (it) {
                  is Result.Success -> {
                    AppLogger.logCore.logDebug(ConfigDnsPerformer::class.java.simpleName, "ConfigDnsPerformer set switch domainName success with ${device.macAddress}")
                    jobStepAction.reportAllCompleted()
                    completion(Result.success("ConfigDnsPerformer success"))
                  }
                  is Result.Failure -> {
                    AppLogger.logCore.logError(ConfigDnsPerformer::class.java.simpleName, "ConfigDnsPerformer set switch domainName failed with ${device.macAddress}, error ${it.error}")
                    // The domain-name error is forwarded and the step is not reported completed,
                    // even though the DNS servers were already set.
                    completion(Result.failure(it.error))
                  }
                }
              }
            } else {
              jobStepAction.reportAllCompleted()
              completion(Result.success("ConfigDnsPerformer success"))
            }
          }
          is Result.Failure -> {
            AppLogger.logCore.logError(ConfigDnsPerformer::class.java.simpleName, "ConfigDnsPerformer set dns failed with ${device.macAddress}, error ${result.error}")
            completion(Result.failure(result.error))
          }
        }
      }
    } else completion(Result.failure(JobError.JobContextNotFound.exception))
  }
}
