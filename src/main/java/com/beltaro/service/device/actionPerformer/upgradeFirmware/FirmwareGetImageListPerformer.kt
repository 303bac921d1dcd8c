/*
 * Runs one job step that reads a device and a firmware type from the job context, checks that the
 * device is stored locally, and then fetches its firmware image list asynchronously. doAction
 * drives the flow: input preparation comes first, then the local lookup, then the fetch. The fetch
 * callback serializes the images to JSON in the step context and reports the step complete. The
 * device and firmwareType fields are shared between input loading and doAction, and a value
 * already set is never overwritten from the context.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware

import app.action.StepActionBase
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
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.asdService.FirmwareAsdManager
import com.beltaro.service.device.asdService.error.AsdError
import com.beltaro.service.device.asdService.model.FirmwareImage
import com.beltaro.service.device.asdService.model.FirmwareType
import com.dravifen.CiscoLogger
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject

class FirmwareGetImageListPerformer : StepActionBase(), JobStepActionContextable {
    var device: Device? = null
    var firmwareType: FirmwareType? = null

    private val localDeviceDataService: DeviceRepository by lazy { DeviceRepository() }

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        // Any exception from input preparation goes to completion as a failure and stops the step
        // before any lookup or fetch.
        try {
            // check input firstly
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion(Result.failure(e))
            return
        }

        // check device exist or not
        val outputDevice = localDeviceDataService.findDevice(device!!.macAddress)
        if (outputDevice == null) {
            completion(Result.failure(JobError.DeviceNotFound.exception))
            return
        }

        // get firmware images
        FirmwareAsdManager.fetchFirmwareImages(device!!) { asdlImageList ->
            if (asdlImageList.isEmpty()) {
                CiscoLogger.logAssert(
                    FirmwareGetImageListPerformer::class.java.simpleName,
                    "FirmwareGetImageListPerformer get all firmware images failed"
                )
                completion(Result.failure(AsdError.FirmwareImageListIsEmpty.exception))
                return@fetchFirmwareImages
            }

            CiscoLogger.logInfo(
                FirmwareGetImageListPerformer::class.java.simpleName,
                "FirmwareGetImageListPerformer get all firmware images successfully"
            )

            // save firmware images to context
            saveOutputToStepContext(jobStepAction.jobStep?.get()!!, asdlImageList)

            // complete
            jobStepAction.reportAllCompleted()
            completion(Result.success("FirmwareGetImageListPerformer success"))
        }
    }

    /**
     * True when either input is missing; for example, a loaded device with a null firmwareType
     * gives true.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean = device == null || firmwareType == null

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // With no job context, this returns and leaves both fields as they were.
        val context = getJobContextFrom(jobStepAction) ?: return

        // The device JSON becomes a writable map built through Device.Builder; malformed JSON
        // throws JSONException out of this method, while firmwareType parse errors below become
        // null instead.
        device = device ?: context.getRaw(ContextKey.device)?.let { json ->
            Device.Builder().buildFromReadableMap(JSONObject(json).toWritableMap()).build()
        }

        // firmwareType
        firmwareType = firmwareType ?: context.getRaw(ContextKey.firmwareType.key)?.let { json ->
            try {
                GsonUtils.defaultGson.fromJson<FirmwareType>(json, object : TypeToken<FirmwareType>() {}.type)
            } catch (e: Exception) {
                null
            }
        }
    }

    fun saveOutputToStepContext(step: JobStep, output: List<FirmwareImage>) {
        val context = step.context
        // Serializes through toHashMap when the list also implements ReadableMap; otherwise it
        // serializes the list directly with the default Gson.
        val json = if (output is ReadableMap) {
            GsonUtils.defaultGson.toJson(output.toHashMap())
        } else {
            GsonUtils.defaultGson.toJson(output)
        }

        // protect to assign string instance of output
        if (output.isEmpty() || json.isEmpty()) {
            CiscoLogger.logAssert(
                FirmwareGetImageListPerformer::class.java.simpleName,
                "firmwareImages encode failed"
            )
            return
        }

        // Adds the JSON under ContextKey.firmwareImageList, then saveContext stores the updated
        // context on the step.
        context.add(json, ContextKey.firmwareImageList)
        step.saveContext(context)
    }
}
