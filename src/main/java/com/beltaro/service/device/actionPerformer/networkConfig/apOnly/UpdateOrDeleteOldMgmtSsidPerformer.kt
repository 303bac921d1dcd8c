/*
 * Runs one job step that changes an access point's old management SSID, either updating it or
 * deleting it. After checking the job context, it refreshes the site configuration through
 * SiteUtil for the job's site and only then touches the device. If the site's wireless configs
 * still hold an SSID with the old name, that config is pushed to the device as an update;
 * otherwise the SSID of that name is deleted. Failures return through the given completion, while
 * successes go through reportPerformerSuccess, which uses the inherited jobStepAction and
 * actionCompletion rather than the method's parameters.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.apOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.features.device.model.Device
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.beltaro.service.site.SiteUtil
import com.dravifen.CiscoLogger
import reporting.WirelessJobStepReporter

class UpdateOrDeleteOldMgmtSsidPerformer : NetworkConfigBasePerformer() {
    /**
     * Returning true tells the base performer that the WiFi check is disabled for this step.
     */
    override fun isWiFiCheckDisabled(): Boolean = true

    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
    ) {
        // All three inherited values must be set, and any missing one fails the step with
        // JobContextNotFound before anything is sent to the device.
        if (device == null || siteConfig == null || oldMgmtSsidName == null) {
            completion(Result.failure(JobError.JobContextNotFound.exception))
            return
        }
        // The local copy is non-null, so the callbacks below can use it without further checks.
        val device = this.device!!
        // Only access points are handled, and every other device fails with NotSupportedDevice.
        if (!device.isAccessPoint) {
            completion(Result.failure(JobError.NotSupportedDevice.exception))
            return
        }
        // The let yields the value of the also call, so a missing job step, a missing job or a
        // null siteId all reach the elvis and fail with JobContextNotFound.
        jobStepAction.jobStep?.get()?.job?.get()?.let { job ->
            device.siteId?.also { siteId ->
                val siteConfig = this.siteConfig!!
                // The SSID work starts only after this call succeeds, and it uses the siteConfig
                // captured here, not a value from the result.
                SiteUtil.updateSiteConfigAndJobContextWithValidRadius(job, siteId, siteConfig) { siteConfigResult ->
                    when (siteConfigResult) {
                        is Result.Success -> {
                            CiscoLogger.logDebug(
                                javaClass.simpleName,
                                "updateSiteConfigAndJobContextWithValidRadius ${siteConfigResult.successValue}",
                                null,
                            )
                            configSsids(jobStepAction, device, this.oldMgmtSsidName!!, siteConfig, completion)
                        }

                        is Result.Failure -> {
                            CiscoLogger.logError(
                                javaClass.simpleName,
                                "UpdateOrDeleteOldMgmtSsidPerformer updateSiteConfigAndJobContextWithValidRadius failed error ${siteConfigResult.failureError}",
                                null,
                            )
                            // The refresh error is passed on unchanged as the step's failure.
                            completion(Result.failure(siteConfigResult.failureError))
                        }
                    }
                }
            }
        } ?: completion(Result.failure(JobError.JobContextNotFound.exception))
    }

    fun configSsids(
        jobStepAction: JobStepAction,
        device: Device,
        oldMgmtSsidName: String,
        siteConfig: SiteConfiguration,
        completion: (Result<String, Exception>) -> Unit,
    ) {
        val instance = DeviceServices.instance
        // The branch depends on an exact name match against the first matching config. For
        // example, with old name A and configs A and B the device is updated with A; with only B,
        // SSID A is deleted.
        val mgmtSsidToBeDeleted = siteConfig.wirelessConfigs.find {
            it.ssidName == oldMgmtSsidName
        }
        if (mgmtSsidToBeDeleted != null) {
            instance.updateDeviceSsid(device, mgmtSsidToBeDeleted) { result ->
                when (result) {
                    is Result.Success -> {
                        CiscoLogger.logInfo(
                            javaClass.simpleName,
                            "UpdateOrDeleteOldMgmtSsidPerformer successfully update mgmtSsid $oldMgmtSsidName",
                            null,
                        )
                        // Success is reported through actionCompletion, not through the completion
                        // parameter.
                        reportPerformerSuccess()
                    }

                    is Result.Failure -> {
                        val error = result.failureError
                        CiscoLogger.logWarning(
                            javaClass.simpleName,
                            "UpdateOrDeleteOldMgmtSsidPerformer error is:$error",
                            null,
                        )
                        // For example, with mgmtWireless named A and old name A, a lost connection
                        // counts as success; with mgmtWireless named B, the same error fails the
                        // step.
                        when {
                            // A lost connection counts as success when the updated SSID is the current management SSID
                            isNetworkConnectionLostError(error) &&
                                (siteConfig.mgmtWireless?.ssidName) == oldMgmtSsidName -> {
                                reportPerformerSuccess()
                                CiscoLogger.logInfo(
                                    javaClass.simpleName,
                                    "UpdateOrDeleteOldMgmtSsidPerformer success",
                                    null,
                                )
                            }
                            else -> {
                                CiscoLogger.logWarning(
                                    javaClass.simpleName,
                                    "UpdateOrDeleteOldMgmtSsidPerformer failed update mgmtSsid $oldMgmtSsidName with error $error",
                                    null,
                                )
                                completion(Result.failure(error))
                            }
                        }
                    }
                }
            }
        } else {
            CiscoLogger.logInfo(
                javaClass.simpleName,
                "UpdateOrDeleteOldMgmtSsidPerformer try to delete old mgmtSsid $oldMgmtSsidName",
                null,
            )
            // Deletion is by name only, because no config with that name exists in the site
            // configuration.
            instance.deleteDeviceSsid(device, oldMgmtSsidName) { result ->
                when (result) {
                    is Result.Success -> {
                        CiscoLogger.logInfo(
                            javaClass.simpleName,
                            "UpdateOrDeleteOldMgmtSsidPerformer successfully delete old mgmtSsid $oldMgmtSsidName",
                            null,
                        )
                        reportPerformerSuccess()
                    }

                    is Result.Failure -> {
                        val error = result.failureError
                        CiscoLogger.logError(
                            javaClass.simpleName,
                            "UpdateOrDeleteOldMgmtSsidPerformer failed delete old mgmtSsid $oldMgmtSsidName with error $error",
                            null,
                        )
                        // Unlike the update branch, every lost connection error here counts as
                        // success, whatever the site's management SSID name is.
                        if (isNetworkConnectionLostError(error)) {
                            reportPerformerSuccess()
                            CiscoLogger.logInfo(
                                javaClass.simpleName,
                                "UpdateOrDeleteOldMgmtSsidPerformer timeout success $oldMgmtSsidName",
                                null,
                            )
                        } else {
                            CiscoLogger.logError(
                                javaClass.simpleName,
                                "UpdateOrDeleteOldMgmtSsidPerformer failed delete old mgmtSsid $oldMgmtSsidName with real error $error",
                                null,
                            )
                            completion(Result.failure(error))
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the site's management wireless config to the job step when one exists and otherwise
     * only logs. In both cases it then marks the step completed and sends a success string through
     * actionCompletion.
     */
    private fun reportPerformerSuccess() {
        val mgmtWireless = this.siteConfig?.mgmtWireless
        if (mgmtWireless != null) {
            // A null jobStepAction skips both reporting and completion marking, but
            // actionCompletion is still invoked below.
            jobStepAction?.let {
                WirelessJobStepReporter.report(it, mgmtWireless)
            }
        } else {
            CiscoLogger.logError(
                javaClass.simpleName,
                "No mgmtWireless exists for job context",
                null,
            )
        }
        // This runs after the wireless report, so the report reaches the step before the step is
        // marked completed.
        jobStepAction?.reportAllCompleted()
        actionCompletion?.invoke(Result.success("UpdateOrDeleteOldMgmtSsidPerformer success"))
    }
}
