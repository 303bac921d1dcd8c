/*
 * Runs after an AddMastAP job ends. On full success it marks the site's device configuration
 * completed. Otherwise it moves this site's DEPLOYING device back to SCAN and updates the site
 * without that flag. Both paths end in clearSiteData, which hands a SiteConfigUpdater to
 * SiteRepository.updateSite and only logs the result passed to its callback.
 */
package com.beltaro.service.device

import app.jobstep.JobCleaner
import app.result.Result
import com.beltaro.common.library.job.model.Job
import com.beltaro.features.device.model.DeviceDeployState
import com.dravifen.CiscoLogger
import app.session.DeviceRepository
import site.SiteRepository

class AddMastAPCleanUp : JobCleaner() {
    override fun doCleanUp(job: Job) {
        val siteId = job.siteId

        // isJobAllDone picks the path; with false, SiteConfigUpdater leaves the site record
        // unchanged, so the failure path in effect only resets the device.
        if (job.isJobAllDone) {
            CiscoLogger.logCore.logDebug(AddMastAPCleanUp::class.java.simpleName,"AddMastAPCleanUp job finished success")
            clearSiteData(siteId, true)
        } else {
            CiscoLogger.logCore.logDebug(AddMastAPCleanUp::class.java.simpleName,"AddMastAPCleanUp do clean up when a job ${job.storeKey} siteId=$siteId cleared")

            val deviceRepo = DeviceRepository()
            // Looks up a single device in DEPLOYING state for this site; when none exists the
            // reset is skipped and only logged.
            val existDevice =
                deviceRepo.getDeviceWithDeployState(siteId, DeviceDeployState.DEPLOYING)

            if (existDevice != null) {
                // The update is keyed by MAC address and applies DeviceScanStateSetter; a failure
                // is only logged as a warning and is not retried.
                deviceRepo.updateDevice(existDevice.macAddress, DeviceScanStateSetter) {
                    when (it) {
                        is Result.Success -> {
                            CiscoLogger.logCore.logDebug(AddMastAPCleanUp::class.java.simpleName,"AddMastAPCleanUp updateDevice result=${it.successValue} macAddress=${existDevice.macAddress}")
                        }
                        is Result.Failure -> {
                            CiscoLogger.logCore.logWarning(AddMastAPCleanUp::class.java.simpleName,"AddMastAPCleanUp updateDevice failed error=${it.failureError}")
                        }
                    }
                }
            } else {
                CiscoLogger.logCore.logDebug(AddMastAPCleanUp::class.java.simpleName,"AddMastAPCleanUp doCleanUp device is null")
            }

            // Runs whether or not a deploying device was found.
            clearSiteData(siteId, false)
        }
    }

    /**
     * Update errors are only logged; nothing is rethrown or returned to doCleanUp.
     */
    private fun clearSiteData(siteId: String, jobFinishSuccess: Boolean) {
        SiteRepository().updateSite(
            siteId,
            SiteConfigUpdater(jobFinishSuccess)
        ) {
            when (it) {
                is Result.Success -> {
                    CiscoLogger.logCore.logInfo(AddMastAPCleanUp::class.java.simpleName,"AddMastAPCleanUp update site database success")
                }
                is Result.Failure -> {
                    CiscoLogger.logCore.logError(AddMastAPCleanUp::class.java.simpleName,"AddMastAPCleanUp update site database failed with error ${it.failureError}")
                }
            }
        }
    }
}
