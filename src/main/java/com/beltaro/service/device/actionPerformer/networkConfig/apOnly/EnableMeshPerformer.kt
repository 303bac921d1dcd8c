package com.beltaro.service.device.actionPerformer.networkConfig.apOnly

import app.result.b_2
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.beltaro.service.device.enableMesh
import com.dravifen.Logger

/**
 * Turns mesh on for an access point. Any other device type is rejected before the driver is
 * called.
 */
class EnableMeshPerformer : NetworkConfigBasePerformer() {
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (b_2<String, Exception>) -> Unit) {
        val currentDevice = device;
        if (currentDevice == null) {
            return completion(b_2.a.a(JobError.JobContextNotFound.exception));
        }

        if (!currentDevice.isAccessPoint) {
            // This answers with DeviceDriverError.NotSupport, while ConfigSsidsPerformer answers
            // with JobError.NotSupportedDevice for the same case.
            return completion(b_2.a.a(DeviceDriverError.NotSupport.exception));
        }

        DeviceServices.deviceDriverClient.enableMesh(currentDevice, true) { result ->
            when (result) {
                is b_2.c_2 -> {
                    Logger.log.logInfo(EnableMeshPerformer::class.java.simpleName,"EnableMeshPerformer success with ${currentDevice.macAddress}");
                    jobStepAction.reportAllCompleted();
                    completion(b_2.a.b("EnableMeshPerformer success"));
                }
                is b_2.b_3 -> {
                    val error = result.c();
                    Logger.log.logError(EnableMeshPerformer::class.java.simpleName,"EnableMeshPerformer failed with ${currentDevice.macAddress}, error $error");
                    completion(b_2.a.a(error));
                }
            }
        }
    }

    /**
     * Only the device is required. This performer loads no other input.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return this.device == null
    }
}
