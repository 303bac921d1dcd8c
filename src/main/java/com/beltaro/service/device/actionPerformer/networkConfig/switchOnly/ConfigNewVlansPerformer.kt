package com.beltaro.service.device.actionPerformer.networkConfig.switchOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.device.setMgmtVlanThenSetAllVlans
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.dravifen.CiscoLogger as Logger

// ConfigNewVlansPerformer is to include only create new vlans
class ConfigNewVlansPerformer : NetworkConfigBasePerformer() {

    /**
     * Creates the site's VLANs on a switch. Missing device or site VLANs fail with
     * JobContextNotFound, and a non-switch fails with NotSupport. An empty VLAN list is not
     * rejected here; it is passed to setMgmtVlanThenSetAllVlans as is.
     */
    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>)->Unit) {
        val device = this.device ?: run {
            completion(Result.factory.failure(JobError.JobContextNotFound.exception))
            return
        }
        val vlans = this.siteConfig?.vlans ?: run {
            completion(Result.factory.failure(JobError.JobContextNotFound.exception))
            return
        }

        if(!device.isSwitch) {
            // not support
            completion(Result.factory.failure(DeviceDriverError.NotSupport.exception))
            return
        }

        DeviceServices.instance.setMgmtVlanThenSetAllVlans(vlans, device) { result ->
            when(result) {
                is Result.Success -> {
                    val debugMsg = "ConfigNewVlansPerformer create vlans success with ${device.macAddress}"
                    Logger.logCore.logInfo(ConfigNewVlansPerformer::class.java.simpleName, debugMsg)
                    // The step is reported complete only on success, and before completion is
                    // called. On failure the helper's error is passed on unchanged.
                    jobStepAction.reportAllCompleted()
                    completion(Result.factory.success("ConfigNewVlansPerformer success"))
                }

                is Result.Failure -> {
                    val error = result.failureError
                    val warnMsg = "ConfigNewVlansPerformer create vlans failed with ${device.macAddress}, error $error"
                    Logger.logCore.logError(ConfigNewVlansPerformer::class.java.simpleName, warnMsg)
                    completion(Result.factory.failure(error))
                }
            }
        }
    }
}
