/*
 * Pushes the management wireless settings from the site configuration to the device and turns the
 * outcome into a job step result. doActionAfterPreparation starts updateMgmtWireless, which reads
 * device and siteConfig, keeps the chosen Wireless in mgmtWireless and calls
 * DeviceServices.updateDeviceSsid asynchronously. A successful update goes through
 * reportPerformerSuccess, which reports the step, marks it completed and calls actionCompletion. A
 * failed update still counts as success, after a wait, when the phone is no longer on the new
 * management SSID; otherwise the driver error goes to actionCompletion.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.apOnly

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.Device
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.dravifen.CiscoLogger as Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import reporting.WirelessJobStepReporter
import app.result.Result
import app.wifi2.WifiConnector

class UpdateMgmtWirelessPerformer: NetworkConfigBasePerformer() {
    /**
     * Set only by updateMgmtWireless before the device call, so the asynchronous callbacks and
     * reportPerformerSuccess read the same value.
     */
    var mgmtWireless: Wireless? = null

    /**
     * Wait in milliseconds (12 s) before a lost Wi-Fi link is reported as success.
     */
    private val delayTime = 12000L

    override fun isWiFiCheckDisabled(): Boolean {
       return true
    }

    /**
     * Runs in order: wireless step report, step completion, then actionCompletion with success.
     * The last two run even when mgmtWireless is null, so the caller still sees success.
     */
    fun reportPerformerSuccess(){
        val mgmtWireless = this.mgmtWireless
        if (mgmtWireless != null) {
            jobStepAction?.let { jobStepAction ->
                WirelessJobStepReporter.report(jobStepAction, mgmtWireless)
            }
        } else {
            Logger.logCore.logError(UpdateMgmtWirelessPerformer::class.java.simpleName,
                "No mgmtWireless exists for job context")
        }
        Logger.logCore.logInfo(UpdateMgmtWirelessPerformer::class.java.simpleName, "UpdateMgmtWirelessPerformer updateSiteConfigToSite save successfully ")
        jobStepAction?.reportAllCompleted()
        actionCompletion?.invoke(Result.success("UpdateMgmtWirelessPerformer success"))
    }

    private fun updateMgmtWireless(){
        device?.let { device ->
            val siteConfig = this.siteConfig
            if(siteConfig?.mgmtWireless != null) {
                // Stored on the field before the call because reportPerformerSuccess reads it from
                // there, not from the callback.
                this.mgmtWireless = siteConfig.mgmtWireless!!
                val mgmtWireless = this.mgmtWireless!!
                DeviceServices.instance.updateDeviceSsid(device, mgmtWireless) { result ->
                    when (result) {
                        is Result.Success -> {
                            reportPerformerSuccess()
                        }
                        is Result.Failure -> {
                            Logger.logCore.logError(UpdateMgmtWirelessPerformer::class.java.simpleName, "handle UpdateMgmtWirelessPerformer failed with error: ${result.failureError}")
                            // Changing the management SSID can drop the phone's Wi-Fi link; treat that as success after a delay.
                            if (WifiConnector.getCurrentSsid() != mgmtWireless.ssidName) {
                                Logger.logCore.logInfo(UpdateMgmtWirelessPerformer::class.java.simpleName, "UpdateMgmtWirelessPerformer wifi lost after set manage ssid regard as success")
                                // Runs on a new IO coroutine, so the device callback returns at
                                // once and success arrives about 12 s later.
                                CoroutineScope(Dispatchers.IO).launch {
                                    delay(delayTime)
                                    reportPerformerSuccess()
                                }
                            }else{
                                actionCompletion?.invoke(Result.failure(DeviceDriverError.fromException(result.failureError)))
                            }
                        }
                    }
                }
            } else {
                Logger.logCore.logError(UpdateMgmtWirelessPerformer::class.java.simpleName,
                    "UpdateMgmtWirelessPerformer mgmtWireless not exist")
                // A missing management wireless entry fails with the same JobContextNotFound error
                // as a missing device.
                actionCompletion?.invoke(Result.failure(JobError.JobContextNotFound.exception))
            }
        } ?: run {
            Logger.logCore.logError(UpdateMgmtWirelessPerformer::class.java.simpleName,
                "UpdateMgmtWirelessPerformer device not exist")
            actionCompletion?.invoke(Result.failure(JobError.JobContextNotFound.exception))
        }
    }

    /**
     * The completion parameter is not used. The result reaches the caller only through the
     * actionCompletion field, and the step is read from the jobStepAction field.
     */
    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        updateMgmtWireless()
    }

}
