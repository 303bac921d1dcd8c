/*
 * Downloads a firmware image, reports its progress to the job step, and stores the local file name
 * in the step context. loadInputFromJobStepContext decodes the list of download infos from
 * step-context JSON with Gson, and only the first entry is downloaded. doAction turns the
 * download's progress stream into throttled main-thread progress reports, maps any stream error to
 * one fixed failure, and on completion saves the output and finishes the step.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.schedulers.Schedulers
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
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as NativeLogger
import java.util.concurrent.TimeUnit

/**
 * Use this performer to download needed firmware
 */
class FirmwareDownloadPerformer : StepActionBase(), JobStepActionContextable {
    /**
     * Only the first element is ever downloaded or used for the file name.
     */
    var firmwareDownloadInfos = listOf<FirmwareDownloadInfo>()

    /**
     * first() throws on an empty list, so this getter is read only after doAction has checked that
     * the list is not empty.
     */
    val localFileName: String
        get() = firmwareDownloadInfos.first().imageNameToSave

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: ((Result<String, Exception>) -> Unit),
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: java.lang.Exception) {
            completion(Result.factory.failure<String, java.lang.Exception>(e))
            return
        }

        // Runs after preparation, so the list may already have been filled from the step context.
        if (firmwareDownloadInfos.isEmpty()) {
            completion(Result.factory.failure<String, java.lang.Exception>(AsdError.FirmwareImageListIsEmpty.exception))
            return
        }

        // throttleFirst passes at most one progress value per two-second window; values at 0 s,
        // 0.5 s, 1.9 s and 2.1 s yield only the 0 s and 2.1 s ones. LATEST keeps the newest value
        // when the consumer lags, the download runs on the io scheduler, and callbacks run on the
        // main thread.
        FirmwareAsdManager
            .download(firmwareDownloadInfos.first())
            .throttleFirst(2, TimeUnit.SECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ progress: Int ->
                NativeLogger.logDebug(tag = FirmwareDownloadPerformer::class.java.simpleName, message = "downloadFirmwareUsingFastestWay current progress $progress%")
                // The integer percentage is reported as a float.
                jobStepAction.reportAll(progress.toFloat())
            }, {
                NativeLogger.logError(tag = FirmwareDownloadPerformer::class.java.simpleName, message = "downloadFirmwareUsingFastestWay failed with error $it")
                // Every download error is reported as the same AsdError, and the original error
                // only appears in the log.
                completion(Result.factory.failure<String, java.lang.Exception>(AsdError.NoFirmwareImageFounded.exception))
            }) {
                NativeLogger.logDebug(
                    tag = FirmwareDownloadPerformer::class.java.simpleName,
                    message = "FirmwareDownloadPerformer download successfully"
                )

                // The step reference must still resolve here, because the non-null assertion
                // throws if get() returns null.
                this.saveOutputToStepContext(jobStepAction.jobStep?.get()!!, localFileName)
                jobStepAction.reportAllCompleted()

                completion(Result.factory.success("FirmwareDownloadPerformer success"))
            }
    }

    /**
     * The download list is read from the step context while it is empty.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean = firmwareDownloadInfos.isEmpty()

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        val jobStepContext = getJobStepContextFrom(jobStepAction) ?: return

        // Reads the raw JSON stored under this key's string form.
        val jsonFirmwareDownloadInfos = jobStepContext.getRaw(ContextKey.downloadUrlInfoList.key)

        val decodedInfos: List<FirmwareDownloadInfo>? = jsonFirmwareDownloadInfos?.let {
            val gson = GsonUtils.Factory.defaultGson
            // The TypeToken keeps the element type, which Gson needs in order to build
            // FirmwareDownloadInfo objects instead of generic maps.
            val firmwareDownloadInfoListType = object : TypeToken<List<FirmwareDownloadInfo>>() {}.type
            try {
                gson.fromJson<List<FirmwareDownloadInfo>>(it, firmwareDownloadInfoListType)
            } catch (err: Exception) {
                // Undecodable input leaves the current list unchanged
                null
            }
        }
        // Only a non-null decode replaces the list, so a missing key also keeps the previous list.
        decodedInfos?.let { firmwareDownloadInfos = it }
    }

    fun saveOutputToStepContext(step: JobStep, localFileName: String) {
        val jobStepContext = step.context

        // An empty name is logged, and the context is neither changed nor saved.
        if (localFileName.isEmpty()) {
            NativeLogger.logError(tag = FirmwareDownloadPerformer::class.java.simpleName, message = "local firmware name can not be empty")

            return
        }

        jobStepContext.add(localFileName, ContextKey.localFirmwareFileName)
        // Saving after add persists the file name in the step's context.
        step.saveContext(jobStepContext)
    }
}
