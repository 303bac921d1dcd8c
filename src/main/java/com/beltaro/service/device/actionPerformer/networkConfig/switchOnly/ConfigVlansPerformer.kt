/*
 * Applies the site's VLAN list to a switch by passing the device and siteConfig VLANs to
 * DeviceServices.updateDeltaVlans, then reports the result through the completion callback. A
 * missing device or VLAN list fails with JobContextNotFound, and a non-switch fails with
 * NotSupport.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.switchOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.device.updateDeltaVlans
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.dravifen.CiscoLogger as Logger

class ConfigVlansPerformer : NetworkConfigBasePerformer() {

    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>)->Unit) {
        val device = this.device
        val vlans = this.siteConfig?.vlans

        // Unlike ConfigNewVlansPerformer, an empty VLAN list counts as missing context, so
        // updateDeltaVlans only ever receives at least one VLAN.
        if (device == null || vlans.isNullOrEmpty()) {
            completion(Result.factory.failure(JobError.JobContextNotFound.exception))
            return
        }

        // Because this check follows the null check, a non-switch with no VLANs reports
        // JobContextNotFound rather than NotSupport.
        if(!device.isSwitch) {
            // not support
            completion(Result.factory.failure(DeviceDriverError.NotSupport.exception))
            return
        }

        DeviceServices.instance.updateDeltaVlans(device, vlans) { result ->
            when(result) {
                is Result.Success -> {
                    val debugMsg = "ConfigVlansPerformer updateDeltaVlans success with ${device.macAddress}"
                    Logger.logCore.logInfo(ConfigVlansPerformer::class.java.simpleName, debugMsg)
                    // The step is marked completed only on success; a failure passes the error on
                    // without reporting progress.
                    jobStepAction.reportAllCompleted()
                    completion(Result.factory.success("ConfigVlansPerformer success"))
                }

                is Result.Failure -> {
                    val error = result.failureError
                    val warnMsg = "ConfigVlansPerformer updateDeltaVlans failed with ${device.macAddress}, error $error"
                    Logger.logCore.logError(ConfigVlansPerformer::class.java.simpleName, warnMsg)
                    completion(Result.factory.failure(error))
                }
            }
        }
    }
}
