/*
 * Resolves download links for one firmware image as a job step action. doAction first calls
 * prepareDoActionWithStep. It then picks the image matching firmwareType out of firmwareImages,
 * fetches its download info through FirmwareAsdManager and writes that list as JSON into the step
 * context under downloadUrlInfoList. The two load overrides fill the inputs: firmwareType is
 * parsed from the job context and firmwareImages from the step context. The step succeeds only
 * when the fetched list has a cloud URL.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware

import app.action.StepActionBase
import app.result.Result
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.asdService.FirmwareAsdManager
import com.beltaro.service.device.asdService.error.AsdError
import com.beltaro.service.device.asdService.model.FirmwareDownloadInfo
import com.beltaro.service.device.asdService.model.FirmwareImage
import com.beltaro.service.device.asdService.model.FirmwareType
import com.beltaro.service.device.asdService.model.hasCloudUrl
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as NativeLogger

class FirmwareGetDownloadUrlsPerformer : StepActionBase(), JobStepActionContextable {
    /**
     * Filled by loadInputFromJobContext only while still null; when it is null,
     * getFirmwareImageInfo returns null and isOneOfNeededInfoEmpty reports true.
     */
    var firmwareType: FirmwareType? = null
    /**
     * Starts empty and is replaced as a whole whenever the step context holds a list that parses.
     */
    var firmwareImages : List<FirmwareImage> = listOf()

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        try {
            // Any exception thrown here ends the action with that same failure before any image
            // lookup or network call.
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion.invoke(Result.failure(e))
            return
        }

        val firmwareImage = getFirmwareImageInfo(this.firmwareType)
        val step = jobStepAction.jobStep?.let{ it.get() }

        // A missing type, no image whose flag matches, or a missing step are all reported as
        // NoFirmwareImageFounded.
        if (firmwareImage == null || step == null) {
            completion.invoke(Result.failure(AsdError.NoFirmwareImageFounded.exception))
            return
        }

        // Completion is invoked from this callback, so doAction returns before the result is
        // known.
        FirmwareAsdManager.fetchDownloadLinks(firmwareImage) {
                result: Result<List<FirmwareDownloadInfo>, Exception> ->
            when (result) {
                is Result.Success -> {
                    val firmwareDownloadInfos = result.successValue
                    NativeLogger.logInfo(
                        FirmwareGetDownloadUrlsPerformer::class.java.simpleName,
                        "FirmwareGetDownloadUrlsPerformer get firmware download urls sucessfully")
                    // The list is saved before the cloud-URL check, so a list without a cloud URL
                    // still lands in the step context even though the step then fails.
                    this.saveOutputToStepContext(step, firmwareDownloadInfos)
                    if (firmwareDownloadInfos.hasCloudUrl()) {
                        jobStepAction.reportAllCompleted()
                        completion.invoke(Result.success("FirmwareGetDownloadUrlsPerformer success"))
                    } else {
                        // The JSON text is built only to go into the error log below.
                        val firmwareDownloadInfosString : String
                        firmwareDownloadInfosString = if (firmwareDownloadInfos is ReadableMap?) {
                            GsonUtils.Factory.getDefaultGson().toJson(firmwareDownloadInfos.toHashMap())
                        } else {
                            GsonUtils.Factory.getDefaultGson().toJson(firmwareDownloadInfos)
                        }

                        NativeLogger.logError(
                            FirmwareGetDownloadUrlsPerformer::class.java.simpleName,
                            "FirmwareGetDownloadUrlsPerformer get firmware download urls do not have cloud url: " +
                                    firmwareDownloadInfosString)
                        completion.invoke(Result.failure(AsdError.NoCloudUrl.exception))
                    }
                }
                is Result.Failure -> {
                    val error = result.failureError
                    NativeLogger.logError(
                        FirmwareGetDownloadUrlsPerformer::class.java.simpleName,
                        "FirmwareGetDownloadUrlsPerformer get firmware download urls failed with error: $error")
                    // The underlying error is passed on unchanged.
                    completion.invoke(Result.failure(error))
                }
            }
        }
    }

    /**
     * Maps each FirmwareType to one image flag and returns the first image in list order with that
     * flag. For example, CbwMesh over [bundle, mesh A, mesh B] gives mesh A, and a type with no
     * matching image gives null.
     */
    fun getFirmwareImageInfo(firmwareType: FirmwareType?): FirmwareImage? {
        if (firmwareType == null){
            return null
        }

        return when (firmwareType) {
            FirmwareType.Cbs -> {
                this.firmwareImages.find { it.isCBSImage }
            }
            FirmwareType.CbwRoot -> {
                this.firmwareImages.find { it.isCBWMasterImage }
            }
            FirmwareType.CbwMesh -> {
                this.firmwareImages.find { it.isCBWMeshImage }
            }
            FirmwareType.CbwBundle -> {
                this.firmwareImages.find { it.isCBWBundleZipImage }
            }
        }
    }

    /**
     * True when either input is absent; a list that parsed but is empty counts as absent.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return this.firmwareImages.isEmpty() || this.firmwareType == null
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Without a job context nothing changes.
        val jobContext = this.getJobContextFrom(jobStepAction) ?: return
        // A type set earlier is never overwritten by the job context.
        if (this.firmwareType == null) {
            val firmwareTypeString = jobContext.getRaw(ContextKey.firmwareType.key)
            val firmwareType = firmwareTypeString?.let {
                try {
                    GsonUtils.Factory.getDefaultGson()
                        .fromJson<FirmwareType>(
                            firmwareTypeString,
                            object : TypeToken<FirmwareType>() {}.type
                        )
                } catch (e: Exception) {
                    // A parse failure yields null, which leaves firmwareType unset instead of
                    // throwing.
                    null
                }
            }
            firmwareType?.let {
                this.firmwareType = it
            }
        }
    }

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        // Without a step context the current list is kept.
        val stepContext = this.getJobStepContextFrom(jobStepAction) ?: return

        val firmwareImageListString = stepContext.getRaw(ContextKey.firmwareImageList.key)
        val firmwareImages = firmwareImageListString?.let {
            try {
                GsonUtils.Factory.getDefaultGson()
                    .fromJson<List<FirmwareImage>>(
                        firmwareImageListString,
                        object : TypeToken<List<FirmwareImage>?>() {}.type
                    )
            } catch (e: Exception) {
                // A missing key, a parse failure or a null parse result all keep the previous
                // list.
                null
            }
        }

        firmwareImages?.let {
            this.firmwareImages = it
        }
    }

    fun saveOutputToStepContext(
        step: JobStep,
        output: List<FirmwareDownloadInfo>
    ) {
        val context = step.context
        val firmwareDownloadInfoListString: String = if (output is ReadableMap?) {
            GsonUtils.Factory.getDefaultGson().toJson(output.toHashMap())
        } else {
            GsonUtils.Factory.getDefaultGson().toJson(output)
        }

        // An empty list is logged as an encode failure and is not written, so downloadUrlInfoList
        // keeps whatever value the context already had.
        if (output.isEmpty() || firmwareDownloadInfoListString.isEmpty()) {
            NativeLogger.logError(
                FirmwareGetDownloadUrlsPerformer::class.java.simpleName,
                "FirmwareDownloadInfos encode failed")
            return
        }

        // The list is added under downloadUrlInfoList first, and then the updated context is
        // handed to saveContext on the step.
        context.add(firmwareDownloadInfoListString, ContextKey.downloadUrlInfoList)
        step.saveContext(context)
    }
}
