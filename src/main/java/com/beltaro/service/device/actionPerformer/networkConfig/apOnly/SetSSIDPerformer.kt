/*
 * Applies a site's wireless configurations to the connected device one SSID at a time, ending with
 * the management SSID. doActionAfterPreparation splits the configs, then setWirelessConfig walks
 * the non-management list from ssidIndex, and each success advances the index, saves it to the job
 * context and reports progress. loadInputFromJobContext restores that saved index, so a resumed
 * step skips SSIDs already set. Once the list is exhausted, setManageSSID applies the management
 * SSID, and reportPerformerSuccess reports it and invokes the stored actionCompletion.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.apOnly

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as NativeLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import reporting.WirelessJobStepReporter
import app.result.Result
import app.wifi2.WifiConnector

class SetSSIDPerformer: NetworkConfigBasePerformer() {
    /**
     * Position in the non-management list of the next SSID to create; written to the job context
     * after each success and read back by loadInputFromJobContext.
     */
    private var ssidIndex = 0
    /**
     * Only the first entry flagged as management is kept here; any further ones are ignored.
     */
    private var manageSSID: Wireless? = null

    override fun isWiFiCheckDisabled(): Boolean = true

    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        val ssids = siteConfig?.wirelessConfigs
        val connectedDevice = this.device
        if (connectedDevice == null || ssids == null) {
            completion(Result.failure(JobError.JobContextNotFound.exception))
            return
        }

        // Because the flag is compared with == false and == true, an entry whose flag is null
        // matches neither filter and is never applied.
        val nonManagementSSIDs = ssids.filter { it.isManagement == false }
        manageSSID = ssids.firstOrNull { it.isManagement == true }
        this.setWirelessConfig(connectedDevice, nonManagementSSIDs, jobStepAction, completion)
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        super.loadInputFromJobContext(jobStepAction)
        val jobContext = this.getJobContextFrom(jobStepAction)
        jobContext?:return

        // The key pairs this step's name with ssidIndex, matching what setWirelessConfig stores as
        // the index's string form.
        jobContext.getRaw(ContextKey.combineActionKey(jobStepAction.name, ContextKey.ssidIndex).key)?.let { obj ->
            // an undecodable value leaves the current index unchanged
            val decoded: Int? = try {
                GsonUtils.defaultGson.fromJson<Int>(obj, object : TypeToken<Int>() {}.type)
            } catch (e: Exception) {
                null
            }
            decoded?.let { index ->
                this.ssidIndex = index
            }
        }
    }

    fun setWirelessConfig(theDevice: Device, wirelessConfigs: List<Wireless>, jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        // With three non-management SSIDs, indexes 0, 1 and 2 are created and index 3 hands over
        // to the management SSID; an empty list goes straight there.
        if (ssidIndex >= wirelessConfigs.count()) {
            // set management ssid, if failed with wifi lost err, still consider as success
            this.setManageSSID(theDevice, completion)
            return
        }

        val wireless = wirelessConfigs[this.ssidIndex]
        NativeLogger.logDebug(SetSSIDPerformer::class.java.simpleName, "SetSSIDPerformer start ssid ${wireless.ssidName} ssidIndex=$ssidIndex")
        DeviceServices.instance.createDeviceSsid(theDevice, wireless) { result ->

            when (result) {
                is Result.Success -> {
                    NativeLogger.logDebug(SetSSIDPerformer::class.java.simpleName, "SetSSIDPerformer set ssid success with ${theDevice.macAddress}")
                    // The index is advanced before it is saved, so the stored value is the next
                    // SSID to do and a resume does not repeat one that succeeded.
                    this.ssidIndex++

                    this.getJobContextFrom(jobStepAction)?.add(this.ssidIndex.toString(), ContextKey.combineActionKey(jobStepAction.name, ContextKey.ssidIndex))
                    // If the second of four SSIDs succeeds, the index is 2 and progress is 100 * 2
                    // / 4 = 50.
                    jobStepAction.reportAll( 100.0f * this.ssidIndex / wirelessConfigs.count())

                    // The recursive call runs inside the callback, so each SSID is created only
                    // after the previous one has returned.
                    this.setWirelessConfig(theDevice, wirelessConfigs, jobStepAction, completion)
                }

                is Result.Failure -> {
                    NativeLogger.logError(SetSSIDPerformer::class.java.simpleName, "SetSSIDPerformer set ssid failed with ${theDevice.macAddress}, error ${result.failureError}")
                    // A failure stops the walk and leaves ssidIndex on the failed entry, so a
                    // resumed step tries that SSID again.
                    completion(Result.failure(result.failureError))
                }
            }
        }
    }

    private fun setManageSSID(connectedDevice: Device, completion: (Result<String, Exception>) -> Unit) {
        NativeLogger.logDebug(SetSSIDPerformer::class.java.simpleName, "SetSSIDPerformer start setManageSSID manageSSID=${this.manageSSID?.ssidName}")

        this.manageSSID?.let {
            DeviceServices.instance.createDeviceSsid(connectedDevice, it) { result ->

                when (result) {
                    is Result.Success -> {
                        NativeLogger.logDebug(SetSSIDPerformer::class.java.simpleName, "SetSSIDPerformer setManageSSID ${this.manageSSID?.ssidName} success with ${connectedDevice.macAddress}")
                        // Success is signalled through reportPerformerSuccess and
                        // actionCompletion, not through the completion passed in here.
                        this.reportPerformerSuccess()
                    }

                    is Result.Failure -> {
                        NativeLogger.logError(SetSSIDPerformer::class.java.simpleName, "SetSSIDPerformer setManageSSID ${this.manageSSID?.ssidName} failed with ${connectedDevice.macAddress}, error ${result.failureError}")

                        // wifi lost after manage ssid changed, regard as success
                        if (WifiConnector.getCurrentSsid() != this.manageSSID?.ssidName) {
                            NativeLogger.logDebug(SetSSIDPerformer::class.java.simpleName, "SetSSIDPerformer wifi lost after set manage ssid regard as success")
                            CoroutineScope(Dispatchers.Main).launch{
                                // Success is reported only after a three-second delay on the main
                                // dispatcher.
                                delay(3_000L)
                                this@SetSSIDPerformer.reportPerformerSuccess()
                            }
                        }
                        else {
                            completion(Result.failure(result.failureError))
                        }
                    }
                }
            }
        } ?: run{
            // A config with no management SSID fails the step even when every other SSID was set.
            completion(Result.failure(JobError.JobContextNotFound.exception))
        }
    }

    fun reportPerformerSuccess () {
        // Copying the mutable property into a local allows the null check to smart-cast it.
        val manageSSID = this.manageSSID
        if (manageSSID != null) {
            this.jobStepAction?.let {
                WirelessJobStepReporter.report(it, manageSSID)
            }
        } else {
            NativeLogger.logWarning(SetSSIDPerformer::class.java.simpleName, "No mgmtWireless exists for job context")
        }

        // If jobStepAction or actionCompletion is null, the matching report or completion call is
        // silently skipped.
        this.jobStepAction?.reportAllCompleted()
        this.actionCompletion?.invoke(Result.success("SetSSIDPerformer success"))
    }
}
