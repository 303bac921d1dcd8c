/*
 * Applies a list of Wireless configs for a conflict-resolution job step, either to an access point
 * or to the stored site record. loadInputFromJobContext fills wirelessList and oldMgmtSsidName
 * from the job context, and doActionAfterPreparation then picks a path based on whether a device
 * is set. With a device, the list is written into the site config, SiteUtil validates radius
 * settings, and the resulting radius lists are copied back into wirelessList before the
 * non-management SSIDs are pushed to the device. Without a device, the site's wireless configs are
 * replaced in the local store. Results go to the completion callback, and reportAllCompleted is
 * called only on the success branches.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.extension.toJSONArray
import com.beltaro.common.utility.extension.toWritableArray
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.site.SiteUtil
import com.dravifen.CiscoLogger as AppLog
import io.realm.RealmList
import org.json.JSONException
import app.result.Result

class WirelessConflictConfigSsidsPerformer : SelneFenResolveBasePerformer() {

    /**
     * Shared by both paths. It is filled once from the job context, and on the device path each
     * entry's radius lists are overwritten with the validated ones.
     */
    var wirelessList: ArrayList<Wireless> = arrayListOf()

    /**
     * Needed only on the device path: it names the SSID that the device update leaves untouched.
     */
    var oldMgmtSsidName: String? = null

    /**
     * Logs and forwards a failure from the site-only path without reporting the step as completed.
     */
    private fun resolveFail(error: Exception, completion: (Result<String, Exception>) -> Unit) {
        AppLog.logError(
            WirelessConflictConfigSsidsPerformer::class.java.simpleName,
            "WirelessConflictResolvePerformer set wireless failed with error $error"
        )
        completion.invoke(Result.failure(error))
    }

    /**
     * Marks the step fully completed before completion is called, so the job sees the step done by
     * the time the caller gets the result.
     */
    private fun resolveSuccess(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        AppLog.logInfo(
            WirelessConflictConfigSsidsPerformer::class.java.simpleName,
            "WirelessConflictResolvePerformer set wireless success"
        )
        jobStepAction.reportAllCompleted()
        completion.invoke(Result.success("WirelessConflictResolvePerformer success"))
    }

    private fun setDeviceWirelessList(
        device: Device,
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {

        // Both guards fail fast before any device call, which is why oldMgmtSsidName can be
        // unwrapped with !! below.
        if (oldMgmtSsidName == null) {
            completion.invoke(Result.failure(JobError.JobContextNotFound.exception))
            return
        }
        if (!device.isAccessPoint) {
            completion.invoke(Result.failure(JobError.NotSupportedDevice.exception))
            return
        }

        // Pushes the site SSIDs to the device, except the management SSID named by
        // oldMgmtSsidName.
        DeviceServices.instance.incrementalUpdateSsidsExceptMgmtSsid(
            device = device,
            mgmtSsidName = oldMgmtSsidName!!,
            siteWireless = this.wirelessList
        ) { result ->
            when (result) {
                is Result.Success -> {
                    AppLog.logInfo(
                        WirelessConflictConfigSsidsPerformer::class.java.simpleName,
                        "WirelessConflictResolvePerformer setDeviceSsids success with msg ${result.value}"
                    )
                    jobStepAction.reportAllCompleted()
                    completion.invoke(Result.success("WirelessConflictResolvePerformer success"))
                }
                is Result.Failure -> {
                    AppLog.logError(
                        WirelessConflictConfigSsidsPerformer::class.java.simpleName,
                        "WirelessConflictResolvePerformer setDeviceSsids failed for device ${device.macAddress}, error ${result.failureError}"
                    )
                    completion.invoke(Result.failure(result.failureError))
                }
            }
        }
    }

    private fun setSiteWireless(
        wirelessList: List<Wireless>,
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // Clearing and then refilling makes the stored list match wirelessList exactly. For
        // example, a site holding three configs and a list of two ends with those two. If
        // siteConfig is null, nothing is changed, but the callback result still decides success.
        localSiteDataService.updateSite(
            siteId!!,
            { siteInRealm, _ ->
                siteInRealm.siteConfig?.wirelessConfigs?.clear() // remove origin, will be filled in below
                wirelessList.forEach {
                    siteInRealm.siteConfig?.wirelessConfigs?.add(it)
                }
                // The switch-only management SSID name is cleared along with the replaced wireless
                // configs.
                siteInRealm.siteConfig?.clearSwitchOnlyMgmtSsidName()
            }
        ) { result ->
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

    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        if (device != null) {
            // A missing job, like a missing site config, ends the step with JobContextNotFound at
            // the else branch below.
            val job = jobStepAction.jobStep?.get()?.job?.get()
            val siteId = siteId
            if (siteId == null) {
                completion.invoke(Result.failure(JobError.JobContextNotFound.exception))
                return
            }
            val site = localSiteDataService.getSite(siteId)
            val updatedSiteConfig = site?.siteConfig
            // The new list is set on the fetched config so that SiteUtil validates radius against
            // the replacement SSIDs rather than the old ones.
            updatedSiteConfig?.setWirelessConfigs(RealmList(*wirelessList.toTypedArray()))

            if (job != null && updatedSiteConfig != null) {
                SiteUtil.updateSiteConfigAndJobContextWithValidRadius(job = job, siteId = siteId, siteConfig = updatedSiteConfig) { result ->
                    when (result) {
                        is Result.Success -> {
                            AppLog.logDebug(
                                WirelessConflictConfigSsidsPerformer::class.java.simpleName,
                                "WirelessConflictConfigSsidsPerformer updateSiteConfigAndJobContextWithValidRadius " + result.value
                            )
                            // copy the radius lists of the matching SSID in the updated site config
                            wirelessList.forEach { wireless ->
                                val configWithValidRadius = updatedSiteConfig.wirelessConfigs.find { it.ssidName == wireless.ssidName }
                                // Matching is by ssidName only. Entries with no match keep their
                                // own radius lists, and if names repeat, find takes the first
                                // match.
                                if (configWithValidRadius != null) {
                                    wireless.authRadiusList = configWithValidRadius.authRadiusList
                                    wireless.costRadiusList = configWithValidRadius.costRadiusList
                                }
                            }
                            // Reads the device property again because the earlier null check does
                            // not smart-cast a property inside this callback.
                            setDeviceWirelessList(device = device!!, jobStepAction = jobStepAction, completion)
                        }
                        is Result.Failure -> {
                            AppLog.logError(
                                WirelessConflictConfigSsidsPerformer::class.java.simpleName,
                                "WirelessConflictConfigSsidsPerformer updateSiteConfigAndJobContextWithValidRadius failed error " + result.failureError
                            )
                            completion(Result.failure(result.failureError))
                        }
                    }
                }
            } else {
                completion.invoke(Result.failure(JobError.JobContextNotFound.exception))
            }
        } else {
            setSiteWireless(
                wirelessList = wirelessList,
                jobStepAction = jobStepAction,
                completion
            )
        }
    }

    /**
     * An empty wirelessList counts as missing input, on top of whatever the base class requires.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return super.isOneOfNeededInfoEmpty() ||
                wirelessList.isEmpty()
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // With no context info, the method returns before the base class loads anything, and all
        // fields keep their current values.
        val contextInfo = getJobContextFrom(jobStepAction) ?: return

        super.loadInputFromJobContext(jobStepAction)

        // Loads only when the list is still empty, so entries set earlier are not duplicated or
        // replaced.
        if (wirelessList.isEmpty()) {
            contextInfo.getRaw(ContextKey.wirelessList)?.toJSONArray()
                ?.let {
                    val wirelessList = Wireless.buildWirelessConfigsFromReadableArray(it.toWritableArray())
                    this.wirelessList.addAll(wirelessList)
                }
        }

        // Like the list, the name is taken from the context only if it has not already been set.
        if (oldMgmtSsidName == null) {
            contextInfo.getRaw(ContextKey.oldMgmtSsidName)
                ?.let {
                    oldMgmtSsidName = it
                }
        }

    }
}
