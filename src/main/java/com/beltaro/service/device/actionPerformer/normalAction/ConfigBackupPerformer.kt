/*
 * Runs a job step that fetches a device's configuration and stores it as a backup record. doAction
 * first prepares from the step via prepareDoActionWithStep, then calls
 * DeviceServices.backupConfig. On success it builds a BackupConfig and hands it, with the fetched
 * value, to saveBackupConfig. The step is reported complete only after both asynchronous calls
 * succeed, while a failure at either stage is logged and forwarded to completion.
 * loadInputFromJobContext fills device, which isOneOfNeededInfoEmpty treats as the only required
 * input.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import app.action.StepActionBase
import app.result.Result
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.features.device.model.BackupConfig
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobDeviceContextable
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as AppLogger

class ConfigBackupPerformer : StepActionBase(), JobStepActionContextable, JobDeviceContextable {
    override var device: Device? = null

    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String, java.lang.Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        // An exception thrown during preparation becomes a failure result instead of propagating,
        // and no device call is made.
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: java.lang.Exception) {
            completion(Result.failure(e))
            return
        }

        device?.let { device ->
            DeviceServices.instance.backupConfig(device) {
                when (it) {
                    is Result.Success -> {
                        AppLogger.logDebug(
                            ConfigBackupPerformer::class.java.simpleName,
                            "ConfigBackupPerformer backupConfigs success with ${device.macAddress}"
                        )

                        // The backup record is built only after the fetch succeeds, so a failed
                        // fetch never reaches saveBackupConfig.
                        BackupConfig().apply {
                            // The !! requires device.siteId to be set, and a null siteId throws
                            // inside this callback.
                            this.siteId = device.siteId!!
                            // Access points are saved under the single apDeviceId rather than
                            // their own MAC address, while all other devices are keyed by
                            // macAddress.
                            this.deviceId = if (device.isAccessPoint) apDeviceId else device.macAddress
                            this.note = "auto backup"
                        }.let { backupConfig ->
                            DeviceServices.instance.saveBackupConfig(backupConfig, device, it.successValue) {
                                when (it) {
                                    is Result.Success -> {
                                        AppLogger.logDebug(
                                            ConfigBackupPerformer::class.java.simpleName,
                                            "ConfigBackupPerformer saveBackupConfig success of ${device.macAddress}"
                                        )
                                        // Completion is reported only at this point, after both
                                        // the fetch and the save have succeeded.
                                        jobStepAction.reportAllCompleted()
                                        completion(Result.success("ConfigBackupPerformer success"))
                                    }

                                    is Result.Failure -> {
                                        AppLogger.logError(
                                            ConfigBackupPerformer::class.java.simpleName,
                                            "ConfigBackupPerformer saveBackupConfig failed with error: ${it.failureError}"
                                        )
                                        // A save failure is forwarded as is, even though the fetch
                                        // before it succeeded.
                                        completion(Result.failure(it.failureError))
                                    }
                                }
                            }
                        }
                    }

                    is Result.Failure -> {
                        AppLogger.logError(
                            ConfigBackupPerformer::class.java.simpleName,
                            "ConfigBackupPerformer backupConfigs failed with ${device.macAddress}, error ${it.failureError}"
                        )
                        // A fetch failure ends the step here, without creating or saving any
                        // record.
                        completion(Result.failure(it.failureError))
                    }
                }
            }
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null
    }


    // Device id under which backups of access points are saved
    val apDeviceId: String = "0E:FF:FF:FF:00:01"

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // The two device lookups run in a fixed order: the action/step/raw-key one first, then the
        // device-list-key one.
        setDeviceFromActionOrStepOrRawKeyIfIsNil(jobStepAction)
        setDeviceFromActionWithDeviceListKeyIfIsNil(jobStepAction)
    }
}
