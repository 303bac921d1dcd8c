/*
 * Turns on an access-point device's global mesh setting as one job step. The class reads no input
 * of its own, so only the device loaded by the base class matters. A missing device fails with
 * JobContextNotFound, and a device that is not an access point fails with
 * DeviceDriverError.NotSupport. The result reaches the caller only through completion, and the
 * step is reported completed just on success.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.apOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.beltaro.service.device.setAPMeshGlobalConfig
import com.dravifen.CiscoLogger as Logger

class EnableMeshPerformer : NetworkConfigBasePerformer() {
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        val currentDevice = device;
        if (currentDevice == null) {
            return completion(Result.failure(JobError.JobContextNotFound.exception));
        }

        if (!currentDevice.isAccessPoint) {
            return completion(Result.failure(DeviceDriverError.NotSupport.exception));
        }

        // The value true is passed, so this performer only ever enables mesh.
        DeviceServices.instance.setAPMeshGlobalConfig(currentDevice, true) { result ->
            when (result) {
                is Result.Success -> {
                    Logger.logCore.logInfo(EnableMeshPerformer::class.java.simpleName,"EnableMeshPerformer success with ${currentDevice.macAddress}");
                    jobStepAction.reportAllCompleted();
                    completion(Result.success("EnableMeshPerformer success"));
                }
                is Result.Failure -> {
                    // Failure forwards the device error without reporting the step completed.
                    val error = result.failureError;
                    Logger.logCore.logError(EnableMeshPerformer::class.java.simpleName,"EnableMeshPerformer failed with ${currentDevice.macAddress}, error $error");
                    completion(Result.failure(error));
                }
            }
        }
    }

    /**
     * Only the device is required, since the mesh value is fixed rather than read from the job
     * context.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return this.device == null
    }
}
