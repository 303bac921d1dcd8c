/*
 * Reads each device's NTP server list into the in-memory config and, once all replies are in,
 * saves that config to the job step. It then runs the NTP check on a new manager and records
 * whether a conflict exists. A shared counter tracks the pending requests, one per device, and
 * each callback lowers it whether the call succeeded or failed. Failed devices are logged and keep
 * whatever NTP values their config already had.
 */
package com.beltaro.service.device.actionPerformer.selneFen

import app.result.Result
import app.util.CompletionCounter
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as AppLogger
import io.realm.RealmList

class CheckSelneFenNtpPerformer : CheckSelneFenBasePerformer() {
    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion : (Result<String, Exception>) -> Unit) {
        val group = CompletionCounter()

        for (device in devices) {
            val macAddress = device.macAddress

            group.increment()
            DeviceServices.instance.getNtpList(macAddress, true) { result ->
                when (result) {
                    is Result.Success -> {
                        val ntpList = result.successValue

                        if (device.isAccessPoint) {
                            // The list is copied into a new RealmList that replaces the existing
                            // one rather than merging with it. Because all APs share apConfig, the
                            // last AP reply to arrive wins.
                            apConfig?.ntps = RealmList(*ntpList.toTypedArray())
                        } else {
                            getSwitchConfig(macAddress)?.ntps = RealmList(*ntpList.toTypedArray())
                        }
                    }

                    is Result.Failure -> AppLogger.logCore.logError(this::class.java.simpleName, "getDeviceNtpList with $macAddress failed with error ${result.failureError}")
                }

                // The count is lowered on both branches, so a failed device still lets completion
                // fire.
                group.decrement()
            }
        }

        // The `!!` operators throw if the job step or its held value is null.
        val jobStep = jobStepAction.jobStep!!.get()!!

        // Runs once every pending device request has finished
        group.setOnCompleted {
            saveConfigToJobStepContext(jobStep)
            val selneFenManager = getNewSelneFenManager()
            selneFenManager.checkNtps()
            val hasConflict = selneFenManager.hasConflicts()
            AppLogger.logCore.logInfo(this::class.java.simpleName, "CheckSelneFenNtpPerformer has conflict $hasConflict")
            saveAlreadyHasConflictToJobStepContextThenSendNotification(step = jobStep, existConflict = hasConflict)
            // Completion always reports success, and the conflict outcome is passed on only
            // through the job step and the notification.
            completion(Result.success(value = "finished CheckSelneFenNtpPerformer"))
        }
    }
}
