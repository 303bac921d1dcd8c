/*
 * Resolves an RF monitoring conflict by writing a chosen enabled flag either to a single device or
 * to the stored site record. loadInputFromJobContext reads the flag from the job context, and
 * isOneOfNeededInfoEmpty adds it to the base class's required inputs. doActionAfterPreparation
 * then picks the target: the device when one is set, otherwise the site named by siteId. Both
 * paths end in resolveSuccess, which marks the job step completed and then reports success, or in
 * resolveFail, which logs and passes the error on.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import app.result.Result
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.setAllApRogueDetection
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONException

class RfMonitorConflictResolvePerformer : SelneFenResolveBasePerformer() {

    /**
     * The value to apply; null means it has not been loaded yet, and isOneOfNeededInfoEmpty then
     * returns true.
     */
    var isRfMonitoringEnabled: Boolean? = null

    private fun resolveFail(error: Exception, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logError(RfMonitorConflictResolvePerformer::class.java.simpleName, "RfMonitorConflictResolvePerformer set rf monitor failed with error $error")
        completion(Result.factory.failure(error))
    }

    private fun resolveSuccess(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(RfMonitorConflictResolvePerformer::class.java.simpleName, "RfMonitorConflictResolvePerformer set rf monitor success")
        // The job step is marked completed before the caller's completion runs, so that completion
        // sees a finished step.
        jobStepAction.reportAllCompleted()
        completion(Result.factory.success("RfMonitorConflictResolvePerformer success"))
    }

    private fun setDeviceRfMonitoringFlag(device: Device, isRfMonitoringEnabled: Boolean, jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(RfMonitorConflictResolvePerformer::class.java.simpleName, "RfMonitorConflictResolvePerformer set device rf monitor device macAddress=${device.macAddress}")

        // The device call is asynchronous, and only its result decides whether resolveSuccess or
        // resolveFail runs.
        DeviceServices.instance.setAllApRogueDetection(device, isRfMonitoringEnabled) { result ->
            when (result) {
                is Result.Success -> {
                    resolveSuccess(jobStepAction, completion)
                }
                is Result.Failure -> {
                    resolveFail(result.failureError, completion)
                }
            }
        }
    }

    private fun setSiteRfMonitoringFlag(isRfMonitoringEnabled: Boolean, jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(RfMonitorConflictResolvePerformer::class.java.simpleName, "RfMonitorConflictResolvePerformer setSiteRfMonitoringFlag isRfMonitoringEnabled =$isRfMonitoringEnabled")

        // siteId must be non-null on this path, since it is taken only when no device is set. If
        // the stored site has no siteConfig, the assignment is skipped, and the reported outcome
        // still comes from updateSite.
        localSiteDataService.updateSite(siteId!!,
                { existSite, _ ->
                    existSite.siteConfig?.isRfMonitoringEnabled = isRfMonitoringEnabled
                },
                { result ->
                    when (result) {
                        is Result.Success -> {
                            resolveSuccess(jobStepAction, completion)
                        }
                        is Result.Failure -> {
                            resolveFail(result.failureError, completion)
                        }
                    }
                }
        )
    }

    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        // The device takes priority: when both a device and a site are known, only the device is
        // changed. isRfMonitoringEnabled must already be loaded, or the !! throws.
        if (device != null) {
            setDeviceRfMonitoringFlag(device!!, isRfMonitoringEnabled!!, jobStepAction, completion)
        }
        else {
            setSiteRfMonitoringFlag(isRfMonitoringEnabled!!, jobStepAction, completion)
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return super.isOneOfNeededInfoEmpty() || isRfMonitoringEnabled == null
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Without a job context, this returns before the base inputs are loaded, so every field
        // keeps its earlier value.
        val context = getJobContextFrom(jobStepAction) ?: return
        super.loadInputFromJobContext(jobStepAction)

        // Each load overwrites any value that was set earlier.
        isRfMonitoringEnabled = context.getBool(ContextKey.isRfMonitoringEnabled)
    }
}
