/*
 * Resolves a wireless conflict on an access point by either updating or deleting the old
 * management SSID. The decision depends on whether that SSID name still appears in the new site's
 * wireless list. Inputs come from the job context in loadInputFromJobContext, and
 * doActionAfterPreparation then picks one of two branches. The update branch first rewrites the
 * stored site config and its RADIUS lists, then pushes the SSID to the device. The delete branch
 * removes the SSID directly. Either branch ends in reportPerformerSuccess or in a failure passed
 * to the completion callback.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.extension.toJSONArray
import com.beltaro.common.utility.extension.toWritableArray
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.site.SiteUtil
import com.dravifen.CiscoLogger as AppLogger
import io.realm.RealmList
import org.json.JSONException
import reporting.WirelessJobStepReporter

/**
 * Callback that receives the step's outcome, either a success message or the exception that ended
 * it.
 */
typealias ActionCompletion = (Result<String, Exception>) -> Unit

/**
 * Update or delete old mgmt ssid.
 * If old mgmt wireless not exist in new site config, then delete old mgmt ssid.
 * If old mgmt wireless exist in new site config, then update old mgmt ssid.
 */
class WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer : SelneFenResolveBasePerformer() {
    /**
     * Old mgmt ssid name.
     */
    var oldMgmtSsidName: String? = null

    /**
     * New site wireless configs; elements are edited in place once RADIUS lists are resolved.
     */
    var wirelessList: ArrayList<Wireless> = arrayListOf()

    /**
     * An empty wirelessList counts as missing input, on top of whatever the base class already
     * requires.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return super.isOneOfNeededInfoEmpty() || wirelessList.isEmpty()
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Without a job context the method returns before super runs, so no input at all is
        // loaded.
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        super.loadInputFromJobContext(jobStepAction)

        // Values already present are kept: the list is filled from context only while empty, and
        // the SSID name only while null. Calling this twice does not duplicate entries.
        if (wirelessList.isEmpty()) {
            jobContext.getRaw(ContextKey.wirelessList)?.let { wirelessListFromContext ->
                wirelessListFromContext.toJSONArray()?.let { array ->
                    val list = Wireless.buildWirelessConfigsFromReadableArray(array.toWritableArray())
                    wirelessList.addAll(list)
                }
            }
        }

        oldMgmtSsidName = oldMgmtSsidName ?: jobContext.getRaw(ContextKey.oldMgmtSsidName)
    }

    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: ActionCompletion) {
        // Each of these guards reports failure through the completion argument and stops, so the
        // device!! and oldMgmtSsidName!! uses further down cannot hit null.
        device ?: run {
            val error = JobError.JobContextNotFound.exception
            completion(Result.failure(error))
            return
        }
        oldMgmtSsidName ?: run {
            val error = JobError.JobContextNotFound.exception
            completion(Result.failure(error))
            return
        }
        if (!device!!.isAccessPoint) {
            val error = JobError.NotSupportedDevice.exception
            completion(Result.failure(error))
            return
        }

        val deviceServices = DeviceServices.instance

        // Picks the branch. With oldMgmtSsidName "A" and SSIDs "A" and "B" in the list, the update
        // branch runs. With only "B", the delete branch runs.
        val newSiteWirelessConfig = wirelessList.firstOrNull { it.ssidName == oldMgmtSsidName }
        // The let block always ends with return, so the elvis branch below runs only when no
        // matching config was found.
        newSiteWirelessConfig?.let {
            // If old mgmt wireless exist in new site config, then update old mgmt ssid.

            val job = jobStepAction.jobStep?.get()?.job?.get()
            val siteId = this.siteId ?: run {
                val error = JobError.JobContextNotFound.exception
                completion(Result.failure(error))
                return
            }
            val siteConfiguration = localSiteDataService.getSite(siteId)?.siteConfig?.also {
                // Replaces the stored site's wireless configs with this job's list before they are
                // sent to updateSiteConfigAndJobContextWithValidRadius.
                it.setWirelessConfigs(RealmList(*wirelessList.toTypedArray()))
            }

            if (job == null || siteConfiguration == null) {
                val error = JobError.JobContextNotFound.exception
                completion(Result.failure(error))
                return
            }

            SiteUtil.updateSiteConfigAndJobContextWithValidRadius(job, siteId, siteConfiguration) { updateResult ->
                when (updateResult) {
                    is Result.Success -> {
                        AppLogger.logCore.logInfo(
                            WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                            "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer updateSiteConfigAndJobContextWithValidRadius ${updateResult.successValue}")

                        // update wirelessList radius list from site config
                        wirelessList.forEach { wireless ->
                            siteConfiguration.wirelessConfigs.firstOrNull { it.ssidName == wireless.ssidName }?.let {
                                wireless.authRadiusList = it.authRadiusList
                                wireless.costRadiusList = it.costRadiusList
                            }
                        }
                        setDeviceMgmtWireless(deviceServices, it, jobStepAction, completion)
                    }
                    is Result.Failure -> {
                        val error = updateResult.failureError
                        AppLogger.logCore.logError(
                            WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                            "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer updateSiteConfigAndJobContextWithValidRadius failed error $error")
                        completion(Result.failure(error))
                    }
                }
            }
            return
        } ?: run {
            // If old mgmt wireless not exist in new site config, then delete old mgmt ssid.
            AppLogger.logCore.logDebug(
                WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer try to delete old mgmtSsid $oldMgmtSsidName")
            // No matching config in the new site, so the old SSID is removed from the device by
            // name.
            deviceServices.deleteDeviceSsid(device!!, oldMgmtSsidName!!) { deleteResult ->
                when(deleteResult) {
                    is Result.Success -> {
                        AppLogger.logCore.logDebug(
                            WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                            "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer successfully delete old mgmtSsid $oldMgmtSsidName")
                        reportPerformerSuccess()
                    }
                    is Result.Failure -> {
                        val error = deleteResult.failureError
                        AppLogger.logCore.logError(
                            WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                            "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer failed delete old mgmtSsid $oldMgmtSsidName with error $error")
                        // A lost connection during deletion is treated as success, because
                        // changing SSIDs can drop the link the request used. Any other error fails
                        // the step.
                        if (isNetworkConnectionLostError(error)) {
                            reportPerformerSuccess()
                            AppLogger.logCore.logDebug(
                                WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                                "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer timeout success $oldMgmtSsidName")
                        } else {
                            AppLogger.logCore.logError(
                                WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                                "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer failed delete old mgmtSsid $oldMgmtSsidName with real error $error")

                            completion(Result.failure(error))
                        }
                    }
                }
            }
            return
        }
    }

    /**
     * Always returns true, which switches off the Wi-Fi check that the base performer gates on
     * this flag.
     */
    override fun isWiFiCheckDisabled(): Boolean {
        return true
    }

    /**
     * Pushes the matched config, including its refreshed RADIUS lists, to the device. Success is
     * reported through reportPerformerSuccess, not through the completion argument.
     */
    fun setDeviceMgmtWireless(deviceDriverService: DeviceServices, oldMgmtWirelessInConfig: Wireless, jobStepAction: JobStepAction, completion: ActionCompletion) {
        deviceDriverService.updateDeviceSsid(device!!, oldMgmtWirelessInConfig) { resultInner ->
            when (resultInner) {
                is Result.Success -> {
                    AppLogger.logCore.logDebug(
                        WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                        "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer successfully update mgmtSsid $oldMgmtSsidName")
                    reportPerformerSuccess()
                }
                is Result.Failure -> {
                    val error = resultInner.failureError
                    AppLogger.logCore.logWarning(
                        WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName, "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer error is:$error")
                    // A lost connection only counts as success when the list's first management
                    // SSID has the old name. For example, if that entry is "A" and oldMgmtSsidName
                    // is "A", a dropped connection passes. If the management entry is "B", or none
                    // exists, the error is returned.
                    if (isNetworkConnectionLostError(error) && wirelessList.firstOrNull { it.isManagement }?.ssidName == oldMgmtSsidName) {
                        reportPerformerSuccess()
                        AppLogger.logCore.logDebug(
                            WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                            "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer success $oldMgmtSsidName")
                    } else {
                        AppLogger.logCore.logWarning(
                            WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                            "WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer failed update mgmtSsid $oldMgmtSsidName with error $error")

                        completion(Result.failure(error))
                    }
                }
            }
        }
    }


    /**
     * Reports the first management wireless in wirelessList against the step, or logs an error
     * when none exists. It then marks the step completed and signals success through the
     * actionCompletion property. Reporting and completion are skipped when jobStepAction is null,
     * but actionCompletion is invoked either way if it is set.
     */
    fun reportPerformerSuccess() {
        val mgmtSsid = wirelessList.firstOrNull { it.isManagement }
        if (mgmtSsid != null) {
            jobStepAction?.let { jobStepAction ->
                WirelessJobStepReporter.report(jobStepAction, mgmtSsid)
            }
        } else {
            AppLogger.logCore.logError(
                WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer::class.java.simpleName,
                "No mgmtWireless exists for job context")
        }
        jobStepAction?.reportAllCompleted()
        actionCompletion?.invoke(Result.success("WirelessConflictUpdateOrDeleteOldMgmtSsidPerformer success"))
    }
}
