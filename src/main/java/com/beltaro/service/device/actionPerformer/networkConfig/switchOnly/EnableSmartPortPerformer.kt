/*
 * Runs a job step that applies the smart port configuration to the job's device, and only devices
 * with isTeslaSerial set are accepted. doActionAfterPreparation validates the device, calls
 * DeviceServices.setSmartPortConfig asynchronously and maps its result onto the completion
 * callback. The step is marked completed only when that call succeeds.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.switchOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.device.setSmartPortConfig
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.dravifen.CiscoLogger as AppLogger

class EnableSmartPortPerformer : NetworkConfigBasePerformer() {
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, java.lang.Exception>) -> Unit) {
        // A null device skips this block, and the trailing elvis fails the step with
        // JobContextNotFound.
        device?.let { device ->
            if (!device.isTeslaSerial) {
                // Devices without isTeslaSerial fail with NotSupport, and setSmartPortConfig is
                // never called for them.
                completion(Result.failure(DeviceDriverError.NotSupport.exception))
                // This non-local return leaves doActionAfterPreparation before the configuration
                // call.
                return
            }
            DeviceServices.instance.setSmartPortConfig(device) {
                when (it) {
                    is Result.Success -> {
                        AppLogger.logDebug(
                            EnableSmartPortPerformer::class.java.simpleName,
                            "EnableSmartPortPerformer success with ${device.macAddress}"
                        )
                        // reportAllCompleted runs only here, ahead of the success completion.
                        jobStepAction.reportAllCompleted()
                        completion(Result.success("EnableSmartPortPerformer success"))
                    }

                    is Result.Failure -> {
                        AppLogger.logError(
                            EnableSmartPortPerformer::class.java.simpleName,
                            "EnableSmartPortPerformer failed with ${device.macAddress}, error ${it.failureError}"
                        )
                        // The failure from setSmartPortConfig is passed through as is.
                        completion(Result.failure(it.failureError))
                    }
                }
            }
        } ?: completion(Result.failure(JobError.JobContextNotFound.exception))
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        // A missing device is the only condition reported as missing input.
        return device == null
    }
}
