/*
 * Runs a job step that configures trunk VLANs on the job's device, and only devices whose
 * isEastman flag is set are accepted. doActionAfterPreparation checks the device, calls
 * DeviceServices.configureTrunkVlans asynchronously and turns its result into the completion
 * callback. The step is marked fully completed only on success, and isOneOfNeededInfoEmpty treats
 * device as the only required input.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.switchOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.device.configureTrunkVlans
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.dravifen.CiscoLogger as AppLogger

class EnableAllTrunkVlansPerformer : NetworkConfigBasePerformer() {

    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, java.lang.Exception>) -> Unit
    ) {
        // With no device the let block is skipped, and the elvis branch fails the step with
        // JobContextNotFound.
        device?.let { device ->
            if (!device.isEastman) {
                // Unsupported devices fail with NotSupport before any device call is made.
                completion(Result.failure(DeviceDriverError.NotSupport.exception))
                // This returns from doActionAfterPreparation itself, not just the lambda, so
                // configureTrunkVlans is never reached.
                return
            }
            DeviceServices.instance.configureTrunkVlans(device) {
                when (it) {
                    is Result.Success -> {
                        AppLogger.logDebug(
                            EnableAllTrunkVlansPerformer::class.java.simpleName,
                            "EnableAllTrunkVlansPerformer success with ${device.macAddress}"
                        )
                        // The step is reported complete before the success result is delivered,
                        // and this happens only on this branch.
                        jobStepAction.reportAllCompleted()
                        completion(Result.success("EnableAllTrunkVlansPerformer success"))
                    }

                    is Result.Failure -> {
                        AppLogger.logError(
                            EnableAllTrunkVlansPerformer::class.java.simpleName,
                            "EnableAllTrunkVlansPerformer failed with ${device.macAddress}, error ${it.failureError}"
                        )
                        // The driver's error is forwarded unchanged, so callers see the original
                        // failure rather than a wrapped one.
                        completion(Result.failure(it.failureError))
                    }
                }
            }
        } ?: completion(Result.failure(JobError.JobContextNotFound.exception))
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null
    }
}
