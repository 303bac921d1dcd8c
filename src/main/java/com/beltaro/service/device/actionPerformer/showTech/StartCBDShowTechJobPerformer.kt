/*
 * Asks the server to start a CBD show-tech job and stores the returned job id in the job context,
 * under the key the download performer reads. loadDataFromContext builds the endpoint parameters
 * from context text. doActionAfterPreparation sends the request and parses "job-id" from the
 * response body. A missing id fails the step with ShowTechJobIdEmpty, and a request failure is
 * passed on unchanged.
 */
package com.beltaro.service.device.actionPerformer.showTech

import com.beltaro.cbdTethered.service.CBDShowTechError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.dal.dataService.network.DataServiceClient
import com.dravifen.CiscoLogger
import app.result.Result
import org.json.JSONObject

class StartCBDShowTechJobPerformer : CBDShowTechBasePerformer() {
    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // This throws if the endpoint was not set up during preparation.
        DataServiceClient.request(endpoint!!) {
            when(it) {
                is Result.Success -> {
                    // The null check covers both a missing "job-id" and toJSONObject
                    // returning null.
                    val cbdJobId = it.successValue.toJSONObject()?.let { json -> if (json.has("job-id")) json.getString("job-id") else null }
                    CiscoLogger.logCore.logVerbose(StartCBDShowTechJobPerformer::class.java.simpleName, "doActionAfterPreparation cbd jobId = $cbdJobId")
                    // For example, a body of {"job-id":"42"} gives "42", while {"status":"ok"}
                    // gives null and takes this failure branch.
                    if (cbdJobId == null) {
                        val error = CBDShowTechError.ShowTechJobIdEmpty.exception
                        CiscoLogger.logCore.logWarning(StartCBDShowTechJobPerformer::class.java.simpleName, "doActionAfterPreparation request failed with error:${error.message}")
                        completion(Result.failure(error))
                    } else {
                        // The id is saved before completion is reported, so it is already in the
                        // context when the next step loads its data.
                        saveJobIdToContext(jobStepAction, cbdJobId)
                        jobStepAction.reportAllCompleted()
                        completion(Result.success("OK"))
                    }

                }
                is Result.Failure -> {
                    val error = it.failureError
                    CiscoLogger.logCore.logWarning(StartCBDShowTechJobPerformer::class.java.simpleName, "doActionAfterPreparation request failed with error:${error.message}")
                    completion(Result.failure(error))
                }
            }
        }
    }

    override fun loadDataFromContext(jobContext: JobContext) {
        jobContext.getRaw(ContextKey.createCBDShowTechJobEndPoint)?.let {
            CiscoLogger.logCore.logVerbose(StartCBDShowTechJobPerformer::class.java.simpleName, "loadDataFromContext endpoint=$it")
            // Unlike the nullable toJSONObject used for the download endpoint, this constructor
            // throws JSONException when the text is malformed.
            endpointParams = JSONObject(it).toWritableMap()
        }
    }

    fun saveJobIdToContext(jobStepAction: JobStepAction, cbdJobId: String) {
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        // This is stored under ContextKey.cbdJobId, the same key DownloadCBDShowTechFilePerformer
        // reads its job id from.
        jobContext.add(cbdJobId, ContextKey.cbdJobId)
        jobStepAction.jobStep?.get()?.job?.get()?.save()
    }
}
