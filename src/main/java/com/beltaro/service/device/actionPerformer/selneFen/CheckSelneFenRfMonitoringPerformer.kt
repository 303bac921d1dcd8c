/*
 * Sets the AP config's RF monitoring flag from rogue-detection states fetched through a single AP,
 * then saves the config and checks it for a conflict. When no AP is present, or the fetch fails,
 * the method reports success without saving the config or running the check. There is one
 * asynchronous call, so no counter is needed, and completion is called once on each path.
 */
package com.beltaro.service.device.actionPerformer.selneFen

import app.result.Result
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.getAllApRogueDetection
import com.dravifen.CiscoLogger as AppLogger

class CheckSelneFenRfMonitoringPerformer : CheckSelneFenBasePerformer() {
    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val jobStep = jobStepAction.jobStep!!.get()!!
        // Only the first AP in devices is used to make the request.
        val anyApDevice = devices.firstOrNull { it.isAccessPoint }

        if (anyApDevice == null) {
            completion(Result.success("no need to check RfMonitoring mismatch"))
            return
        }

        val macAddress = anyApDevice.macAddress
        DeviceServices.instance.getAllApRogueDetection(macAddress) { result ->
            when (result) {
                is Result.Success -> {
                    val successValue = result.successValue

                    // Mixed rogue detection states across APs count as the opposite of the site setting
                    when {
                        // Each entry's value holds one boolean state. An empty result satisfies
                        // `all` in the first branch and sets the flag to true. With mixed states,
                        // for example [true, false] while the site setting is true, the AP flag
                        // becomes false, so the later check sees a difference from the site
                        // setting. In that mixed case, the `!!` on siteConfig throws if siteConfig
                        // is null.
                        successValue.all { it.value } -> apConfig?.isRfMonitoringEnabled = true
                        successValue.all { !it.value } -> apConfig?.isRfMonitoringEnabled = false
                        else -> apConfig?.isRfMonitoringEnabled = !siteConfig!!.isRfMonitoringEnabled
                    }

                    // The config is saved only on the success path and before the manager is
                    // created. A failed fetch leaves the job step context unchanged.
                    saveConfigToJobStepContext(jobStep)
                    val selneFenManager = getNewSelneFenManager()
                    selneFenManager.checkRfMonitoring()
                    val hasConflict = selneFenManager.hasConflicts()
                    AppLogger.logCore.logInfo(this::class.java.simpleName, "CheckSelneFenRfMonitoringPerformer has conflict $hasConflict")
                    saveAlreadyHasConflictToJobStepContextThenSendNotification(step = jobStep, existConflict = hasConflict)
                    completion(Result.success("finished CheckSelneFenRfMonitoringPerformer"))
                }

                is Result.Failure -> {
                    AppLogger.logCore.logError(this::class.java.simpleName, "getAllApRogueDetection with $macAddress failed with error ${result.failureError}")
                    // The failure is still reported as a success result, so the only trace of it
                    // is the error log.
                    completion(Result.success("CheckSelneFenRfMonitoringPerformer finished with failed"))
                }
            }
        }
    }
}
