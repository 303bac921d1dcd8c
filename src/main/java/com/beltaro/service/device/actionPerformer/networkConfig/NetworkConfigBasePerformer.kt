/*
 * Base for job step actions that change a device's network setup. doAction records the step and
 * its completion, then runs the inherited preparation. If preparation throws, the error goes
 * straight to the completion. Otherwise control passes to the subclass's doActionAfterPreparation.
 * loadInputFromJobContext fills the device, site configuration, old management SSID name and WLC
 * from the job context, and it only fills fields that are still null. isOneOfNeededInfoEmpty
 * treats the device and site configuration as required and the other two as optional.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import app.result.Result
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.common.errorhandler.error.network.NetworkException
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.actionPerformer.JobDeviceContextable
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.actionPerformer.WiFiCheckDisableBasePerformer
import com.dravifen.CiscoLogger as NativeLogger
import site.SiteRepository
import org.json.JSONObject

abstract class NetworkConfigBasePerformer : JobStepActionContextable, JobDeviceContextable, WiFiCheckDisableBasePerformer() {

    /**
     * Lazy, so the repository is built the first time it is read and not when the performer is
     * constructed.
     */
    val siteDataService: SiteRepository by lazy {
        SiteRepository()
    }

    override var device: Device? = null
    /**
     * This field and the next two are filled only from the job context, and a value already set is
     * never overwritten there.
     */
    var oldMgmtSsidName: String? = null
    var wlc: Device? = null
    var siteConfig: SiteConfiguration? = null
    var jobStepAction: JobStepAction? = null
    /**
     * Holds the completion from the latest doAction so subclass code can finish the action later,
     * outside the original call.
     */
    var actionCompletion: ((Result<String, Exception>) -> Unit)? = null

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        // Stored before preparation, so these fields hold the current step even when preparation
        // then fails.
        this.jobStepAction = jobStepAction
        actionCompletion = completion

        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (error: java.lang.Exception) {
            completion.invoke(Result.failure(error))
            // Returning here keeps doActionAfterPreparation from running, so on this path the
            // completion is invoked exactly once.
            return
        }

        doActionAfterPreparation(jobStepAction, completion)
    }

    /**
     * Returns true only when the error is a NetworkException whose code matches
     * NetworkRequestTimeOut. Any other NetworkException code, or any other exception type, returns
     * false.
     */
    fun isNetworkConnectionLostError(error: java.lang.Exception): Boolean {
        return if (error is NetworkException) {
            NativeLogger.logCore.logDebug(
                NetworkConfigBasePerformer::class.java.simpleName,
                "isNetworkConnectionLostError error code = ${error.code}"
            )
            (error.code == NetworkError.NetworkRequestTimeOut.code)
        } else {
            false
        }
    }

    /**
     * Does the subclass's actual work once preparation has succeeded, and is responsible for
     * invoking completion.
     */
    abstract fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    )

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // If the step has no job context, nothing is loaded and every field keeps its current
        // value.
        getJobContextFrom(jobStepAction)?.let { jobContext ->
            val actionName = jobStepAction.name
            val stepName = jobStepAction.jobStep?.get()?.name
            val deviceActionKey = ContextKey.combineActionKey(actionName, ContextKey.device)
            // The device lookup runs in order: the action-scoped key, then the step-scoped key,
            // then the device-list fallback. Each later lookup runs only if the earlier ones left
            // the device null.
            if (device == null) {
                jobContext.getRaw(deviceActionKey)?.let {
                    // The raw value is JSON text. Malformed text makes the JSONObject constructor
                    // throw, and that exception leaves this method.
                    device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
                }
            }
            // The step-scoped key is tried only when the step reference still resolves to a step
            // that has a name.
            if (device == null && stepName != null) {
                jobContext.getRaw(ContextKey.combineActionKey(stepName, ContextKey.device))?.let {
                    device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
                }
            }
            if (device == null) {
                setDeviceFromActionWithDeviceListKeyIfIsNil(jobStepAction)
            }
            if (siteConfig == null) {
                jobContext.getRaw(ContextKey.siteConfig)?.let {
                    siteConfig = SiteConfiguration.buildSiteConfigFromJsObject(JSONObject(it).toWritableMap())
                }
            }
            if (oldMgmtSsidName == null) {
                jobContext.getRaw(ContextKey.oldMgmtSsidName)?.let {
                    oldMgmtSsidName = it
                }
            }
            if (wlc == null) {
                jobContext.getRaw(ContextKey.wlc)?.let {
                    wlc = Device.Builder()
                        .buildFromReadableMap(JSONObject(it).toWritableMap()).build()
                }
            }
        }
    }
    /**
     * An empty oldMgmtSsidName or wlc does not count as missing.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null || siteConfig == null
    }

    /**
     * Always false for every network-config performer, whatever the base class would decide.
     */
    override fun isWiFiCheckDisabled(): Boolean {
        return false
    }

}
