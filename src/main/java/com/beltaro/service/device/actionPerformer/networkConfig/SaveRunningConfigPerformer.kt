/*
 * Saves one device's running configuration as a job step action. doAction runs the inherited
 * preparation, reports any exception thrown there as a failure, and otherwise calls
 * doActionAfterPreparation. That method asks DeviceServices to persist the config for the loaded
 * device. On success it marks the step fully complete and then reports success. On failure it
 * forwards the service's error, and if no device was loaded it fails with JobContextNotFound. The
 * device comes from the job context: first the action-scoped key, then the step-scoped key, then
 * the plain device key, then the device list.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import app.result.Result
import app.action.StepActionBase
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobDeviceContextable
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as NativeLogger
import org.json.JSONObject

class SaveRunningConfigPerformer : JobDeviceContextable, JobStepActionContextable, StepActionBase() {
    override var device: Device? = null

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (error: Exception) {
            completion.invoke(Result.failure(error))
            // Returning keeps doActionAfterPreparation from running after a failed preparation, so
            // the completion fires once.
            return
        }

        doActionAfterPreparation(jobStepAction, completion)
    }

    fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // A local copy lets the null check smart-cast inside the callback. It also means the log
        // lines refer to the device that was sent, even if the field changes later.
        val device = device
        if (device != null) {
            DeviceServices.instance.persistConfig(device) {
                when (it) {
                    is Result.Success -> {
                        NativeLogger.logCore.logInfo(
                            SaveRunningConfigPerformer::class.java.simpleName,
                            "SaveRunningConfigPerformer successfully with device ${device.macAddress}"
                        )
                        // Progress is marked complete before the completion runs, so the step
                        // already shows as done when the caller is notified.
                        jobStepAction.reportAllCompleted()
                        completion.invoke(Result.success("SaveRunningConfigPerformer success"))
                    }
                    is Result.Failure -> {
                        val error = it.error
                        NativeLogger.logCore.logError(
                            SaveRunningConfigPerformer::class.java.simpleName,
                            "SaveRunningConfigPerformer failed with device ${device.macAddress}, error: $error"
                        )
                        // The service's own error is passed on unchanged and is not wrapped.
                        completion.invoke(Result.failure(error))
                    }
                }
            }
        } else {
            // A missing device is reported as a missing job context, because the device can only
            // come from the context.
            completion.invoke(Result.failure(JobError.JobContextNotFound.exception))
        }
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Without a job context the device stays as it was. If it is still null,
        // doActionAfterPreparation later fails with JobContextNotFound.
        getJobContextFrom(jobStepAction)?.let { jobContext ->
            val actionName = jobStepAction.name
            val stepName = jobStepAction.jobStep?.get()?.name
            val deviceActionKey = ContextKey.combineActionKey(actionName, ContextKey.device)
            if (device == null) {
                jobContext.getRaw(deviceActionKey)?.let {
                    device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
                }
            }

            if (device == null && stepName != null) {
                jobContext.getRaw(ContextKey.combineActionKey(stepName, ContextKey.device))?.let {
                    device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
                }
            }
            // This performer also tries the plain device key before falling back to the device
            // list, which the network-config base class does not do.
            if (device == null) {
                jobContext.getRaw(ContextKey.device)?.let {
                    device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
                }
            }
            if (device == null) {
                setDeviceFromActionWithDeviceListKeyIfIsNil(jobStepAction)
            }
        }
    }

    /**
     * Only the device is required, because persisting the config needs nothing else.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null
    }
}
