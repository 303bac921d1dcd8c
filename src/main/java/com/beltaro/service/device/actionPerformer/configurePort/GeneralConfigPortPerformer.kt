/*
 * Runs a job's port-configuration step after preparation, passing the prepared device and port
 * with the shared DeviceServices instance to PortConfigDispatcher. On success it marks the step
 * action fully completed, then calls completion with a wrapped message; on failure it passes the
 * dispatcher's error through unchanged.
 */
package com.beltaro.service.device.actionPerformer.configurePort

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.Port
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.PortConfigDispatcher
import com.dravifen.CiscoLogger as AppLogger
import app.result.Result as Outcome

class GeneralConfigPortPerformer: PortConfigBasePerformer() {
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Outcome<String, Exception>) -> Unit) {
        // The values are copied into locals so the null check below can smart-cast them to
        // non-null, which Kotlin does not allow for properties declared in another class.
        val d: Device? = device
        val p: Port? = port

        if (d != null && p != null) {
            // Dispatch to different service
            val deviceService = DeviceServices.instance
            PortConfigDispatcher.configurePort(deviceService , d, p, completion = { result ->
                when(result) {
                    is Outcome.Success -> {
                        AppLogger.logInfo(javaClass.simpleName, "GeneralConfigPortPerformer success with ${d.macAddress} ${p.name}")
                        // This runs before completion is invoked, so the step is already marked
                        // done when the caller sees success.
                        jobStepAction.reportAllCompleted()
                        completion(Outcome.success("GeneralConfigPortPerformer success ${result.value}"))
                    }
                    is Outcome.Failure -> {
                        AppLogger.logError(javaClass.simpleName, "GeneralConfigPortPerformer failed with ${d.macAddress} ${p.name}, error ${result.error}")
                        completion(Outcome.failure(result.error))
                    }
                }
            })
        } else {
            // If either value is missing, the dispatcher is never called and completion gets
            // JobContextNotFound.
            completion(Outcome.failure(JobError.JobContextNotFound.exception))
        }
    }
}
