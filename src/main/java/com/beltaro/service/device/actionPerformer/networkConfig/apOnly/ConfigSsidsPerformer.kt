/*
 * Applies a site configuration's wireless configs to an access-point device's SSIDs as one job
 * step. loadInputFromJobContext runs the base loader and then reads the brown-field flag from the
 * job context. doActionAfterPreparation relies on device, siteConfig and oldMgmtSsidName, which
 * are inherited from the base class, being set. For ordinary devices it first passes the site
 * configuration to SiteUtil and calls configSsids only on success, while brown-field devices go
 * straight to configSsids. Only the success of configSsids reports the step completed; every
 * failure forwards its error through completion.
 */
package com.beltaro.service.device.actionPerformer.networkConfig.apOnly

import app.result.Result
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.networkConfig.NetworkConfigBasePerformer
import com.beltaro.service.site.SiteUtil
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import org.json.JSONException

internal class ConfigSsidsPerformer : NetworkConfigBasePerformer() {
    /**
     * Set only from the isAddBrownFieldDevices job context key; when true, the SiteUtil update is
     * skipped before the SSIDs are applied.
     */
    var isAddBrownFieldDevices: Boolean = false
    /**
     * Passes the old management SSID name and a list copy of siteConfig.wirelessConfigs to
     * DeviceServices. Success reports the step completed, and failure forwards the device error
     * without reporting it.
     */
    fun configSsids(jobStepAction: JobStepAction, device: Device, oldMgmtSsidName: String, siteConfig: SiteConfiguration, completion: (Result<String, Exception>) -> Unit) {
        DeviceServices.instance.incrementalUpdateSsidsExceptMgmtSsid(device, oldMgmtSsidName, siteConfig.wirelessConfigs.toList()) { result ->
            when (result) {
                is Result.Success -> {
                    Logger.logCore.logInfo(ConfigSsidsPerformer::class.java.simpleName,"ConfigSsidsPerformer setDeviceSsids success with msg ${result.successValue}");
                    jobStepAction.reportAllCompleted();
                    completion(Result.success("ConfigSsidsPerformer success"));
                }
                is Result.Failure -> {
                    val error = result.failureError;
                    Logger.logCore.logWarning(ConfigSsidsPerformer::class.java.simpleName,"ConfigSsidsPerformer setDeviceSsids failed for device ${device.macAddress}, error $error");
                    completion(Result.failure(error));
                }
            }
        }
    }

    override fun doActionAfterPreparation(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        val currentDevice = device;
        // All three inputs are required, and none of them is declared in this class.
        if (currentDevice == null || siteConfig == null || oldMgmtSsidName == null) {
            return completion(Result.failure(JobError.JobContextNotFound.exception));
        }

        // Devices that are not access points are rejected with NotSupportedDevice before any site
        // or device call is made.
        if (!currentDevice.isAccessPoint) {
            return completion(Result.failure(JobError.NotSupportedDevice.exception));
        }

        // Despite its name, site holds the job that owns this step; a null at either get() leaves
        // it null.
        val site = jobStepAction.jobStep?.get()?.job?.get()
        site?.let { job ->
            val deviceSiteId = currentDevice.siteId
            // A device without a siteId makes this let yield null, so the outer let also yields
            // null and the run block below reports JobContextNotFound.
            deviceSiteId?.let {
                // The earlier null check guarantees siteConfig here, and the local keeps a single
                // reference for both branches.
                val newSiteConfig = siteConfig!!;
                // Brown-field devices skip the site configuration update.
                if (isAddBrownFieldDevices) {
                    configSsids(jobStepAction, currentDevice, oldMgmtSsidName!!, newSiteConfig, completion)
                    Logger.logCore.logDebug(ConfigSsidsPerformer::class.java.simpleName,"ConfigSsidsPerformer isAddBrownFieldDevices true");
                } else {
                    // The job, the site id and the new config go to SiteUtil first. configSsids
                    // runs only on its success, so on failure no SSID update is sent to the
                    // device.
                    SiteUtil.updateSiteConfigAndJobContextWithValidRadius(job, deviceSiteId, newSiteConfig) { updateSiteResult ->
                        when (updateSiteResult) {
                            is Result.Success -> {
                                Logger.logCore.logDebug(ConfigSsidsPerformer::class.java.simpleName,"ConfigSsidsPerformer updateSiteConfigAndJobContextWithValidRadius ${updateSiteResult.successValue}");
                                configSsids(jobStepAction, currentDevice, oldMgmtSsidName!!, newSiteConfig, completion)
                            }
                            is Result.Failure -> {
                                val error = updateSiteResult.failureError;
                                Logger.logCore.logError(ConfigSsidsPerformer::class.java.simpleName,"ConfigSsidsPerformer updateSiteConfigAndJobContextWithValidRadius failed error $error");
                                completion(Result.failure(error));
                            }
                        }
                    }
                }
            }

        } ?: kotlin.run {
            // Reached when the job cannot be resolved or the device has no siteId.
            completion(Result.failure(JobError.JobContextNotFound.exception));
        }
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        super.loadInputFromJobContext(jobStepAction)
        val jobContext = getJobContextFrom(jobStepAction) ?: return;
        // An absent key or a JSON null keeps the flag's previous value, which starts as false; a
        // raw value of true sets it to true.
        isAddBrownFieldDevices = jobContext.getRaw(ContextKey.isAddBrownFieldDevices.key)?.let {
            val type = object : TypeToken<Boolean>() {}.type
            // A value that cannot be decoded leaves the current flag unchanged.
            try {
                GsonUtils.Factory.defaultGson.fromJson<Boolean>(it, type)
            } catch (e: Exception) {
                null
            }
        } ?: isAddBrownFieldDevices;
    }
}
