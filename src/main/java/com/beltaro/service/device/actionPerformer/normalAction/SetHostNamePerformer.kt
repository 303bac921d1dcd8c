/*
 * Sets a device's host name through DeviceServices, using the hostname already stored on a device
 * read from the job context. doAction prepares the step, then passes the device and its hostname
 * to setDeviceHostName and reports the outcome from that callback. The completion callback is not
 * kept in a field; the closure captures it.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import app.action.StepActionBase
import app.result.Result
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONObject

class SetHostNamePerformer: StepActionBase(), JobStepActionContextable {
    /**
     * Filled by loadInputFromJobContext, which keeps a device that is already set.
     */
    var device: Device? = null

    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        // On a preparation exception the failure goes to completion and nothing is sent to the
        // device.
        try {
            this.prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion.invoke(Result.failure(e))
            return
        }

        // The hostname sent is the one already on the device object, so the request applies the
        // value read from the job context.
        device?.also { theDevice ->
            DeviceServices.instance.setDeviceHostName(theDevice, theDevice.hostname) {
                when (it) {
                    is Result.Success -> {
                        val resultValue = it.successValue
                        AppLogger.logVerbose(this::class.java.simpleName, "SetHostNamePerformer successfully device ${theDevice.macAddress}")
                        // The step is marked completed before success is reported.
                        jobStepAction.reportAllCompleted()
                        completion.invoke(Result.success("${this::class.java.simpleName} success"))
                    }

                    is Result.Failure -> {
                        val errorToReport = it.failureError
                        // The failure is logged as a warning, and the service error is passed on
                        // unchanged.
                        AppLogger.logWarning(this::class.java.simpleName, "SetHostNamePerformer failed with error: $errorToReport")
                        completion.invoke(Result.failure(errorToReport))
                    }
                }
            }
        }
    }

    //JobStepActionContextable
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Tries three keys in turn: the action-name key, then the job-step-name key, then the bare
        // device key. Each is tried only while the device is still null, and malformed JSON makes
        // JSONObject throw out of this method.
        getJobContextFrom(jobStepAction)?.also {
            jobStepAction.name.also { actionName ->
                val jobStepName = jobStepAction.jobStep?.get()?.name
                val actionKey = ContextKey.combineActionKey(actionName, ContextKey.device)
                if (this.device == null) {
                    it.getRaw(actionKey)?.also { rawValue ->
                        this.device = Device.Builder().buildFromReadableMap(JSONObject(rawValue).toWritableMap()).build()
                    }
                }
                if (this.device == null && jobStepName != null) {
                    it.getRaw(ContextKey.combineActionKey(jobStepName, ContextKey.device))?.also { rawValue ->
                        this.device = Device.Builder().buildFromReadableMap(JSONObject(rawValue).toWritableMap()).build()
                    }
                }
                if (this.device == null) {
                    it.getRaw(ContextKey.device)?.also { rawValue ->
                        this.device = Device.Builder().buildFromReadableMap(JSONObject(rawValue).toWritableMap()).build()
                    }
                }
            }
        }
    }

    /**
     * True only when all three lookups found nothing and no device was set beforehand.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return this.device == null
    }
}
