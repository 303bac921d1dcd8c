/*
 * Reboots one device as a job step action. The load methods fill device and isForFirmwareUpdate
 * from the job and job step contexts, and doAction reads those fields. doAction turns setup errors
 * into a failed completion and checks that the device's MAC address is known to DeviceRepository.
 * It then asks DeviceServices to reboot the device with the firmware flag, logs the outcome, and
 * on success marks all progress complete before completing.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.actionPerformer.WiFiCheckDisableBasePerformer
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as RnLogger
import org.json.JSONObject

class RebootPerformer : WiFiCheckDisableBasePerformer(), JobStepActionContextable {
    /**
     * Stays false unless a context holds a value that decodes as a Boolean.
     */
    var isForFirmwareUpdate = false
    var device: Device? = null

    private val localDeviceDataService: DeviceRepository by lazy { DeviceRepository() }
    /**
     * An exception from prepareDoActionWithStep ends the call with a failed completion, before any
     * lookup or reboot.
     */
    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (exception: Exception) {
            completion(Result.factory.failure(exception))
            return
        }
        // Inside let, device is a local non-null copy, so the reboot callback keeps using this
        // device even if the field changes later.
        device?.let { device ->
            localDeviceDataService.findDevice(device.macAddress) ?: return completion(Result.factory.failure(JobError.DeviceNotFound.exception))
            DeviceServices.instance.reboot(device, isForFirmwareUpdate) { result ->

                when(result) {
                    is Result.Success -> {
                        val msg = "RebootPerformer successfully reboot device ${device.macAddress}"
                        RnLogger.logCore.logInfo(RebootPerformer::class.java.simpleName, msg)
                        // Progress is marked complete before the success completion, so the
                        // finished step is reported before the result arrives.
                        jobStepAction.reportAllCompleted()
                        completion(Result.factory.success("RebootPerformer success"))

                    }
                    is Result.Failure -> {
                        val msg = "RebootPerformer failed with error: ${result.failureError}"
                        RnLogger.logCore.logError(RebootPerformer::class.java.simpleName, msg)
                        completion(Result.factory.failure(result.failureError))
                    }
                }
            }
        }
    }

    /**
     * Only device is required, because isForFirmwareUpdate always has a value.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null
    }


    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        val jobName = jobStepAction.name
        // If jobStep or its get() yields nothing, or yields something other than a JobStep,
        // jobStepName is null and the step-key lookup below is skipped.
        val jobStepName = (jobStepAction.jobStep?.get() as? JobStep)?.name

        // Device is looked up under the action key, then the step key, then the plain key
        val deviceKey = ContextKey.combineActionKey(jobName, ContextKey.device)
        // Each lookup runs only while device is still null, so a device already set on the field,
        // or found under an earlier key, is kept.
        if (device == null) {
            jobContext.getRaw(deviceKey)?.let {
                // JSONObject parses the raw string with no try here, so a malformed string throws
                // out of this method instead of falling through to the next key.
                device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
            }
        }

        if (device == null && jobStepName != null) {
            val stepDeviceKey = ContextKey.combineActionKey(jobStepName, ContextKey.device)
            jobContext.getRaw(stepDeviceKey)?.let {
                device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
            }
        }
        if (device == null) {
            jobContext.getRaw(ContextKey.device)?.let {
                device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
            }
        }
        // A value such as true sets the flag; a missing key, or one that fails to decode and
        // yields null from the catch, leaves the current value.
        jobContext.getRaw(ContextKey.isRebootForFirmwareUpgrade.key)?.let {
            val decoded: Boolean? = try {
                GsonUtils.defaultGson.fromJson<Boolean>(it, object : TypeToken<Boolean>() {}.type)
            } catch (e: Exception) {
                null
            }
            if (decoded != null) isForFirmwareUpdate = decoded
        }
    }

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        val jobStepContext = getJobStepContextFrom(jobStepAction) ?: return
        jobStepContext.getRaw(ContextKey.isRebootForFirmwareUpgrade.key)?.let {
            val decoded: Boolean? = try {
                GsonUtils.defaultGson.fromJson<Boolean>(it, object : TypeToken<Boolean>() {}.type)
            } catch (e: Exception) {
                null
            }
            if (decoded != null) isForFirmwareUpdate = decoded
        }
    }



}
