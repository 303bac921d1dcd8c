/*
 * Downloads a device's show-tech archive for a CBD job whose id is already known, forwards
 * download progress to the job step, and records the saved file in the job context.
 * loadDataFromContext reads the endpoint parameters and the CBD job id from the job context.
 * doActionAfterPreparation then appends the job id to the configured "path" and starts the
 * download. Progress values are throttled, work runs on the io scheduler and callbacks arrive on
 * the main thread. When the download completes, the file name and absolute path are written to the
 * context and the job is saved before success is reported.
 */
package com.beltaro.service.device.actionPerformer.showTech

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.schedulers.Schedulers
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.dal.dataService.network.DataServiceClient
import com.dravifen.CiscoLogger
import device.serial.DownloadFiles
import device.serial.TechSupportFiles
import app.result.Result
import java.util.concurrent.TimeUnit

class DownloadCBDShowTechFilePerformer : CBDShowTechBasePerformer() {

    /**
     * Filled from the job context; while it is null, isOneOfNeededInfoEmpty returns true.
     */
    var cbdJobId: String? = null
    var progress = 0F

    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        downloadShowTechFile(jobStepAction, completion)
    }

    fun downloadShowTechFile(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        CiscoLogger.logCore.logInfo(
            DownloadCBDShowTechFilePerformer::class.java.simpleName,
            "DownloadCBDShowTechFilePerformer downloadShowTechFile ${getTargetFileName()}"
        )
        val localFile = DownloadFiles.fileFor(getTargetFileName())

        // This throws if the context held no endpoint entry, or if that entry did not parse as
        // JSON.
        val params = endpointParams!!

        // The download path is completed with the CBD job id
        val path = params.getString("path") + cbdJobId
        // The job id is appended directly with no separator added, so "/jobs/" plus "abc" gives
        // "/jobs/abc". This changes the shared endpoint object in place.
        endpoint!!.path = path

        // throttleFirst passes only the first progress value in each two-second window.
        // BackpressureStrategy.LATEST keeps the newest value if the main thread falls behind.
        DataServiceClient.downloadFile(
            endpoint!!,
            localFile,
            completion)
            .throttleFirst(2, TimeUnit.SECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                CiscoLogger.logCore.logInfo(
                    DownloadCBDShowTechFilePerformer::class.java.simpleName,
                    "DownloadCBDShowTechFilePerformer current progress $it%"
                )
                jobStepAction.reportAll(it.toFloat())
            }, {
                CiscoLogger.logCore.logWarning(
                    DownloadCBDShowTechFilePerformer::class.java.simpleName,
                    "DownloadCBDShowTechFilePerformer failed with error $it"
                )
                // The completion callback only accepts an Exception, so any other Throwable is
                // replaced by a generic network error.
                if (it is Exception) {
                    completion(Result.failure(it))
                } else {
                    val error = NetworkError.Unknown.exception
                    completion(Result.failure(error))
                }

            }, {
                CiscoLogger.logCore.logInfo(
                    DownloadCBDShowTechFilePerformer::class.java.simpleName,
                    "DownloadCBDShowTechFilePerformer download successfully"
                )
                // The context is updated and saved before completion is called, so the next step
                // can read the file path.
                jobStepAction.reportAllCompleted()
                saveShowTechFileContext(jobStepAction, getTargetFileName())
                completion(Result.success("DownloadCBDShowTechFilePerformer success"))
            })

    }

    /**
     * The same name is used for downloading and for saving to the context, so both point at the
     * same local file.
     */
    fun getTargetFileName() = TechSupportFiles.archiveName(siteId, hostname, deviceId)

    override fun isOneOfNeededInfoEmpty(): Boolean =
        super.isOneOfNeededInfoEmpty() || cbdJobId == null

    override fun loadDataFromContext(jobContext: JobContext) {
        jobContext.getRaw(ContextKey.downloadCBDShowTechFileEndPoint)?.let {
            CiscoLogger.logCore.logVerbose(DownloadCBDShowTechFilePerformer::class.java.simpleName, "loadDataFromContext endpoint=$it")
            // If the text is not valid JSON, endpointParams becomes null and replaces any earlier
            // value.
            endpointParams = it.toJSONObject()?.toWritableMap()
        }

        // If the key is absent, the previous cbdJobId is kept.
        jobContext.getRaw(ContextKey.cbdJobId)?.let {
            cbdJobId = it
        }
    }

    fun saveShowTechFileContext(jobStepAction: JobStepAction, fileName: String) {
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        val localFile = DownloadFiles.fileFor(fileName)
        // If the file is missing, nothing is recorded, but the caller still reports success
        // afterwards.
        if (localFile.exists()) {
            jobContext.add(fileName, ContextKey.showTechFileName)
            jobContext.add(localFile.absolutePath, ContextKey.showTechFilePath)
            // The save is skipped if any link in the step-to-job chain is null.
            jobStepAction.jobStep?.get()?.job?.get()?.save()
        }
    }

}
