/*
 * Forms the base for SelneFen conflict-resolving performers. doAction keeps the step and
 * completion callback, runs the shared preparation, and returns early with a failure result if
 * that preparation throws. Otherwise it hands the step to the subclass's doActionAfterPreparation.
 * loadInputFromJobContext fills the device and site id from the job context when they are missing.
 * isNetworkConnectionLostError lets subclasses tell a request timeout apart from other errors.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import app.result.Result
import site.SiteRepository
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.common.errorhandler.error.network.NetworkException
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.actionPerformer.JobDeviceContextable
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.actionPerformer.WiFiCheckDisableBasePerformer
import com.dravifen.CiscoLogger as NativeLog
import org.json.JSONException

abstract class SelneFenResolveBasePerformer : WiFiCheckDisableBasePerformer(),
    JobStepActionContextable, JobDeviceContextable {
    val localSiteDataService: SiteRepository by lazy { SiteRepository() }

    var jobStepAction: JobStepAction? = null
    var actionCompletion: ((Result<String, Exception>) -> Unit)? = null

    override var device: Device? = null
    var siteId: String? = null

    override fun doAction(jobStepAction: JobStepAction,
                          completion: (Result<String, Exception>) -> Unit,
                          reportProgress: ((JobStepActionProgress) -> Unit)?) {
        // Kept as properties so that later callbacks can reach the current step and its
        // completion.
        this.jobStepAction = jobStepAction
        this.actionCompletion = completion

        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            // Preparation errors end the action here as a failure, and doActionAfterPreparation is
            // never called.
            completion(Result.factory.failure(e))
            return
        }

        doActionAfterPreparation(jobStepAction, completion)
    }

    /**
     * True only when both device and siteId are null; having either one counts as enough input.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean = device == null && siteId == null

    override fun isWiFiCheckDisabled(): Boolean = false

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Without a job context, nothing is loaded and the fields keep their values.
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        setDeviceFromActionOrStepOrRawKeyIfIsNil(jobStepAction)
        if (device == null) {
            // The device-list key is a fallback, tried only if the earlier lookup left the device
            // null.
            setDeviceFromActionWithDeviceListKeyIfIsNil(jobStepAction)
        }
        if (siteId == null) {
            // An already-set siteId is kept; the context value fills it only when it is null.
            siteId = jobContext.getRaw(ContextKey.siteId)
        }
    }

    abstract fun doActionAfterPreparation(jobStepAction: JobStepAction,
                                          completion: (Result<String, Exception>) -> Unit)

    fun isNetworkConnectionLostError(error : Exception): Boolean {
        var isConnectionLostError = false
        val currentError = error
        if (currentError is NetworkException) {
            NativeLog.logCore.logDebug(SelneFenResolveBasePerformer::class.java.simpleName,
                "isNetworkConnectionLostError error code = ${currentError.code}")
            // Only the timeout code counts. Any other NetworkException code, or a non-network
            // exception, returns false.
            if (currentError.code == NetworkError.NetworkRequestTimeOut.code) {
                isConnectionLostError = true
            }
        }
        return isConnectionLostError
    }
}
