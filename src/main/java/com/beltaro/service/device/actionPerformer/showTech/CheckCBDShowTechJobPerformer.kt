/*
 * Polls a show-tech job on the data service until the job reports success or failure, and turns
 * that status into the step's result. After the base class has built the endpoint,
 * doActionAfterPreparation starts checkCBDJobStatus, which points the endpoint at the job id and
 * sends a request. parseResponse reads the status and counts from the reply, updates progress and
 * reports it on the job step. Any other status schedules another check two seconds later on an IO
 * coroutine, so the request that ends the loop is the one that calls completion. The job id and
 * endpoint parameters come from the job context through loadDataFromContext.
 */
package com.beltaro.service.device.actionPerformer.showTech

import app.result.Result

import com.beltaro.cbdTethered.service.CBDShowTechError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.extension.toJSONObject
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.dal.dataService.network.DataServiceClient
import com.dravifen.CiscoLogger as NativeLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException

class CheckCBDShowTechJobPerformer : CBDShowTechBasePerformer() {

    /**
     * Appended to the endpoint path on every poll; null counts as missing input.
     */
    var cbdJobId: String? = null
    /**
     * Percentage from 0 to 100, kept across polls; a reply with a total of 0 leaves it unchanged.
     */
    var progress = 0F
    /**
     * In seconds; it is multiplied by 1000 for delay.
     */
    private val progressRefreshInterval = 2L

    private fun checkCBDJobStatus(jobStepAction: JobStepAction,
                                  completion: (Result<String, Exception>) -> Unit) {
        // This logs the path as it was before the rewrite below.
        NativeLogger.logCore.logInfo(CheckCBDShowTechJobPerformer::class.java.simpleName, "CheckCBDShowTechJobPerformer checkCBDJobStatus progress=${progress} ${endpoint!!.path}")

        // The path is rebuilt from the configured base each time, so repeated polls never append
        // the id twice; for example, a base of "jobs/" and an id of "42" give "jobs/42".
        endpoint!!.path = endpointParams!!.getString("path") + cbdJobId

        DataServiceClient.request(endpoint!!) { result ->
            when (result) {
                is Result.Success -> {
                    // A reply that cannot be parsed yields the in-progress value, so it is polled
                    // again.
                    val status = this.parseResponse(jobStepAction, result.value)
                    NativeLogger.logCore.logDebug(CheckCBDShowTechJobPerformer::class.java.simpleName, "CheckCBDShowTechJobPerformer checkCBDJobStatus status=${status}")

                    // Only "succeeded" and "failed" end the loop; any other string, including an
                    // unknown one, leads to another poll.
                    if (status == CBDJobStatus.Succeeded.value) {
                        completion(Result.factory.success("OK"))
                    } else if (status == CBDJobStatus.Failed.value) {
                        completion(Result.factory.error(CBDShowTechError.ShowTechJobFailed.exception))
                    } else {
                        // still running: poll again after the refresh interval
                        CoroutineScope(Dispatchers.IO).launch {
                            // 2 × 1000 gives a 2000 ms wait before the next request.
                            delay(progressRefreshInterval * 1000)
                            // The next check reuses the same completion, so the caller receives a
                            // single result at the end of the chain.
                            checkCBDJobStatus(jobStepAction, completion)
                        }
                    }
                }
                is Result.Failure -> {
                    // A failed request ends polling and passes its error on unchanged.
                    val error = result.error
                    NativeLogger.logCore.logError(CheckCBDShowTechJobPerformer::class.java.simpleName, "doActionAfterPreparation request failed with error:${error.message}")
                    completion(Result.factory.error(error))
                }
            }
        }
    }

    override fun doActionAfterPreparation(jobStepAction: JobStepAction,
                                          completion: (Result<String, Exception>) -> Unit) {
        checkCBDJobStatus(jobStepAction, completion)
    }

    /**
     * The job id is needed as well, because the polled path is built from it.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
       return super.isOneOfNeededInfoEmpty() ||
            cbdJobId == null
    }

    @Throws(JSONException::class)
    override fun loadDataFromContext(jobContext: JobContext) {

        NativeLogger.logCore.logDebug(CheckCBDShowTechJobPerformer::class.java.simpleName, "CBDShowTech loadDataFromContext ${jobContext.getRaw(ContextKey.cbdJobId)}")

        // An absent key keeps the earlier parameters. A value that does not parse as JSON sets
        // them to null.
        jobContext.getRaw(ContextKey.checkCBDShowTechJobEndPoint)?.let {
            NativeLogger.logCore.logDebug(CheckCBDShowTechJobPerformer::class.java.simpleName, "loadDataFromContext endpoint=${it}")
            endpointParams = it.toJSONObject()?.toWritableMap()
        }

        // If the key is absent, any earlier job id is kept.
        jobContext.getRaw(ContextKey.cbdJobId)?.let {
            cbdJobId = it
        }
    }

    fun parseResponse(jobStepAction: JobStepAction, response: String): String {
        NativeLogger.logCore.logDebug(CheckCBDShowTechJobPerformer::class.java.simpleName, "check cbd show tech parseResponse $response")

        // Null when the reply is not a JSON object; the elvis below then reports the job as in
        // progress.
        val json = response.toJSONObject()
        return json?.let {
            // With org.json these getters throw JSONException when a key is missing or has the
            // wrong type.
            val status = it.getString("status")
            val summary = it.getJSONObject("summary")
            val total = summary.getInt("total")
            // The summary's "succeeded" count is used as the number of completed items.
            val completed = summary.getInt("succeeded")

            if (status == CBDJobStatus.Succeeded.value) {
                progress = 100f
                jobStepAction.reportAllCompleted()
            } else if (status == CBDJobStatus.Failed.value) {
                // On failure progress is only logged; nothing is reported to the step.
                NativeLogger.logCore.logError(CheckCBDShowTechJobPerformer::class.java.simpleName, "parseResponse reportAll failed $completed $total $progress")
            } else {
                // For example, 3 succeeded of 4 total gives 75. A total of 0 leaves progress at its
                // last value.
                if (total > 0) {
                    progress = completed * 100f / total
                }
                NativeLogger.logCore.logInfo(CheckCBDShowTechJobPerformer::class.java.simpleName, "parseResponse reportAll $completed $total $progress")
                // This is reported on every running poll, even when a total of 0 left progress
                // unchanged.
                jobStepAction.reportAll(progress)
            }

            // The raw status string is returned so that checkCBDJobStatus can compare it with the
            // enum values.
            status
        } ?: CBDJobStatus.InProgress.value
    }
}
