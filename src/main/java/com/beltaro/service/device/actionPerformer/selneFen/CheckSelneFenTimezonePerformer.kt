/*
 * Reads each device's timezone asynchronously and stores it in the access point config or in the
 * matching switch config. Once every request has answered, it saves the configs to the job step
 * context and runs a timezone conflict check. A CompletionCounter is incremented before each
 * request and decremented in each callback, and the step's completion is reported only from its
 * completed handler.
 */
package com.beltaro.service.device.actionPerformer.selneFen

import app.result.Result
import app.util.CompletionCounter
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as Logger

class CheckSelneFenTimezonePerformer: CheckSelneFenBasePerformer() {
  override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
    val completionCounter = CompletionCounter()
    for (device in devices) {
      val macAddress = device.macAddress
      completionCounter.increment()
      DeviceServices.instance.getDeviceTimezone(macAddress) { result ->
        when (result) {
          is Result.Success -> {
            val timezone = result.successValue
            if (device.isAccessPoint) {
              // A single apConfig holds the timezone for access points, so with several access
              // points the last callback to arrive wins.
              this.apConfig?.timezone = timezone
            } else {
              this.getSwitchConfig(macAddress)?.timezone = timezone
            }
          }
          is Result.Failure -> {
            Logger.logCore.logError(CheckSelneFenTimezonePerformer::class.java.simpleName, "getDeviceTimezone with $macAddress failed with error ${result.failureError}")
          }
        }
        // Decremented on both paths, so a failed device still lets the counter finish; that
        // device's stored timezone stays as it was.
        completionCounter.decrement()
      }
    }

    val jobStep = jobStepAction.jobStep!!.get()!!
    completionCounter.setOnCompleted {
      this.saveConfigToJobStepContext(jobStep)
      val selneFenManager = this.getNewSelneFenManager()
      selneFenManager.checkTimezone()
      val hasConflict = selneFenManager.hasConflicts()
      Logger.logCore.logInfo(CheckSelneFenTimezonePerformer::class.java.simpleName, "CheckSelneFenTimezonePerformer has conflict $hasConflict")
      // The conflict flag is saved and the notification sent before completion is reported.
      this.saveAlreadyHasConflictToJobStepContextThenSendNotification(jobStep, hasConflict)
      completion(Result.factory.success("finished CheckSelneFenTimezonePerformer"))
    }
  }
}
