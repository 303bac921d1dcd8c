/*
 * Restores a configuration file onto a device as a job step action. loadInputFromJobContext fills
 * device and fileInfo from the job context, and doAction reads both fields. doAction reports setup
 * errors as a failed completion and requires the device's MAC address to be known to
 * DeviceRepository. It then passes the device and the file to DeviceServices.restoreConfig, whose
 * callback reports a non-null exception as failure and otherwise marks progress complete and
 * succeeds.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.FileInfo
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.actionPerformer.WiFiCheckDisableBasePerformer
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as RnLogger

class RestoreConfigFilePerformer : WiFiCheckDisableBasePerformer(), JobStepActionContextable {
    /**
     * Both fields are public, and the loader fills them only when they are null, so values set
     * beforehand are kept.
     */
    var fileInfo: FileInfo? = null
    var device: Device? = null

    private val localDeviceDataService: DeviceRepository by lazy { DeviceRepository() }

    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (exception: Exception) {
            completion(Result.factory.failure(exception))
            return
        }
        // Runs only when both inputs are present, the same pair that isOneOfNeededInfoEmpty
        // checks.
        if (device != null && fileInfo != null) {
            // The lookup result only gates the restore; a null result completes with
            // DeviceNotFound, and restoreConfig is not called.
            localDeviceDataService.findDevice(device!!.macAddress)
                    ?: return completion(Result.factory.failure(JobError.DeviceNotFound.exception))

            DeviceServices.instance.restoreConfig(device!!, fileInfo!!) { exception ->
                if (exception != null) {
                    val msg = "RestoreConfigFilePerformer failed with error: $exception"
                    RnLogger.logCore.logWarning(RestoreConfigFilePerformer::class.java.simpleName, msg)
                    completion(Result.factory.failure(exception))
                } else {
                    val msg = "restore config successfully device ${device!!.macAddress}"
                    RnLogger.logCore.logInfo(RestoreConfigFilePerformer::class.java.simpleName, msg)
                    // Progress is marked complete before the success completion is delivered.
                    jobStepAction.reportAllCompleted()
                    completion(Result.factory.success("RestorePerformer success"))
                }
            }
        }
    }


    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null || fileInfo == null
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        val jobName = jobStepAction.name
        // A null jobStep, an empty get() or a value that is not a JobStep leaves jobStepName null
        // and skips the step-key lookup.
        val jobStepName = (jobStepAction.jobStep?.get() as? JobStep)?.name

        val deviceKey = ContextKey.combineActionKey(jobName, ContextKey.device)
        if (device == null) {
            // Gson decodes the device straight from JSON; any parse error is caught and gives
            // null, so the step-key lookup below then gets its turn.
            device = jobContext.getRaw(deviceKey.key)?.let {
                try {
                    GsonUtils.defaultGson.fromJson<Device>(it, object : TypeToken<Device>() {}.type)
                } catch (e: Exception) {
                    null
                }
            }
        }

        // Device has a second, step-scoped key; there is no lookup under the plain device key.
        if (device == null && jobStepName != null) {
            val stepDeviceKey = ContextKey.combineActionKey(jobStepName, ContextKey.device)
            device = jobContext.getRaw(stepDeviceKey.key)?.let {
                try {
                    GsonUtils.defaultGson.fromJson<Device>(it, object : TypeToken<Device>() {}.type)
                } catch (e: Exception) {
                    null
                }
            }
        }

        // fileInfo is read only under the action-scoped key; a missing or undecodable value leaves
        // it null, so isOneOfNeededInfoEmpty reports it.
        val fileInfoKey = ContextKey.combineActionKey(jobName, ContextKey.fileInfo)
        if (fileInfo == null) {
            fileInfo = jobContext.getRaw(fileInfoKey.key)?.let {
                try {
                    GsonUtils.defaultGson.fromJson<FileInfo>(it, object : TypeToken<FileInfo>() {}.type)
                } catch (e: Exception) {
                    null
                }
            }
        }

    }
}
