/*
 * Applies a port setting derived from the port's administrative status to a switch as one job
 * step. The base performer loads the device and port and rejects devices that are not switches
 * before it calls doActionAfterPreparation. That method passes the port name and a boolean to
 * setPortEnabled. On success it logs, marks the step completed and reports success; on failure it
 * logs and reports the error.
 */
package com.beltaro.service.device.actionPerformer.configurePort

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.features.device.model.PortStatus
import com.beltaro.service.device.setPortEnabled
import com.beltaro.service.device.DeviceServices
import com.dravifen.CiscoLogger as Logger
import app.result.Result

class EnablePortPerformer : PortConfigBasePerformer() {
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

        // The callback captures this non-null local copy, while port is read again from the
        // mutable property inside the callback.
        val device = device!!
        val portName = port!!.name
        // True only when the loaded port's adminStatus equals PortStatus.Up; any other status
        // passes false to setPortEnabled.
        val isPortUp = port!!.adminStatus == PortStatus.Up
        DeviceServices.instance.setPortEnabled(
            device,
            portName,
            isPortUp,
        ) { r ->
            when (r) {
                is Result.Success -> {
                    val res = r.successValue
                    Logger.logInfo(
                        EnablePortPerformer::class.java.simpleName,
                        "EnablePortPerformer enable port success with ${device.macAddress} ${
                            port!!.name
                        } $isPortUp",
                    )

                    // The step is marked completed only on success, before completion is invoked;
                    // the failure branch skips it.
                    jobStepAction.reportAllCompleted()
                    completion(Result.success("EnablePortPerformer success $res"))
                }
                is Result.Failure -> {
                    val err = r.failureError
                    Logger.logError(
                        EnablePortPerformer::class.java.simpleName,
                        "EnablePortPerformer enable port failed with ${device.macAddress} ${
                            port!!.name
                        } $isPortUp, error $err",
                    )
                    // The device error is forwarded as it is, not wrapped in a JobError.
                    completion(Result.failure(err))
                }
            }
        }
    }
}
