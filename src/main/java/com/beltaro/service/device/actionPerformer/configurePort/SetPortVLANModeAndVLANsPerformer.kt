/*
 * Pushes a port's mode and VLAN settings to a switch as one job step. The base performer first
 * loads the device and the port, including its mode and VLAN data, from the job context and
 * confirms that the device is a switch. The whole port object then goes to
 * setPortModeWithVlanInfo, and the result is logged and passed to completion.
 */
package com.beltaro.service.device.actionPerformer.configurePort

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.setPortModeWithVlanInfo
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as Logger
import app.result.Result

class SetPortVLANModeAndVLANsPerformer : PortConfigBasePerformer() {
    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (completion: Result<String, Exception>) -> Unit,
    ) {
        // Fails with JobContextNotFound when loading left the device or port null, before any call
        // to DeviceServices.
        if (device == null || port == null) {
            completion(Result.failure(JobError.JobContextNotFound.exception))
            return
        }

        val device = device!!
        // The full Port is passed, so the mode and VLAN values parsed by the base loader decide
        // what is applied.
        DeviceServices.instance.setPortModeWithVlanInfo(device, port!!) { r ->
            when (r) {
                is Result.Success -> {
                    val res = r.successValue
                    Logger.logInfo(
                        SetPortVLANModeAndVLANsPerformer::class.java.simpleName,
                        "SetPortVLANModeAndVLANsPerformer setPortModeWithVlanInfo success with ${device.macAddress} ${port!!.name}",
                    )

                    // The step is reported completed only on success; a failure goes straight to
                    // completion with the device error unchanged.
                    jobStepAction.reportAllCompleted()
                    completion(Result.success("EnablePortPerformer success $res"))
                }
                is Result.Failure -> {
                    val err = r.failureError
                    Logger.logError(
                        SetPortVLANModeAndVLANsPerformer::class.java.simpleName,
                        "SetPortVLANModeAndVLANsPerformer setPortModeWithVlanInfo failed with ${device.macAddress} ${port!!.name}, error $err",
                    )
                    completion(Result.failure(err))
                }
            }
        }
    }
}
