/*
 * Resolves an NTP conflict by applying a list of NTP servers to a device or to the locally stored
 * site configuration. The list is decoded from JSON in the job context with Gson. A missing or
 * undecodable value leaves it null, so isOneOfNeededInfoEmpty reports it as missing.
 * doActionAfterPreparation takes the device path when a device is present and the site path
 * otherwise, and both finish through resolveSuccess or resolveFail.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.driver.model.NTP
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONException
import app.result.Result

internal class NtpConflictResolvePerformer : SelneFenResolveBasePerformer() {
    /**
     * Null means the list was not loaded or could not be decoded; an empty list counts as present
     * input.
     */
    var ntps: List<NTP>? = null

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(
        context: JobStepAction
    ) {
        // With no job context nothing is loaded, not even the base class inputs.
        val jobContext = getJobContextFrom(context) ?: return
        super.loadInputFromJobContext(context)
        if (ntps == null) {
            val raw = jobContext.getRaw(ContextKey.ntps.key)
            var decoded: List<NTP>? = null
            if (raw != null) {
                val defaultGson: Gson = GsonUtils.Factory.getDefaultGson()
                // malformed input leaves ntps unset
                try {
                    // The anonymous TypeToken subclass keeps the generic List<NTP> type for Gson.
                    // Any exception is swallowed, and a null result from Gson also leaves ntps
                    // unset.
                    decoded = defaultGson.fromJson<List<NTP>>(raw, object : TypeToken<List<NTP>>() {}.type)
                } catch (e: Exception) {
                }
            }
            decoded?.let {
                ntps = it
            }
        }
    }

    /**
     * Example: a raw value of "[]" decodes to an empty list, passes this check, and on the site
     * path clears the stored NTP list.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean =
        super.isOneOfNeededInfoEmpty() || ntps == null

    override fun doActionAfterPreparation(
        stepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        if (device != null) {
            setDeviceNtps(device!!, ntps!!, stepAction, completion)
        } else {
            setSiteNtps(ntps!!, stepAction, completion)
        }
    }

    private fun setDeviceNtps(
        device: Device,
        ntps: List<NTP>,
        stepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        AppLogger.logCore.logInfo(this::class.java.simpleName, "NtpConflictResolvePerformer set device ntp device macAddress=${device.macAddress}")
        // A single call writes the whole list; its failure goes to resolveFail unchanged.
        DeviceServices.instance.setDeviceNtp(device, ntps) {
            when (it) {
                is Result.Success -> {
                    it.successValue
                    resolveSuccess(stepAction, completion)
                }
                is Result.Failure -> {
                    resolveFail(it.failureError, completion)
                }
            }
        }
    }

    private fun setSiteNtps(
        ntps: List<NTP>,
        stepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        localSiteDataService.updateSite(siteId!!, update = {
            site, _ ->
            site.siteConfig?.ntps?.clear()
            ntps.forEach {
                site.siteConfig?.ntps?.add(it)
            }
        }, completion = {
            when (it) {
                is Result.Success -> {
                    it.successValue
                    resolveSuccess(stepAction, completion)
                }
                is Result.Failure -> {
                    resolveFail(it.failureError, completion)
                }
            }
        })
    }

    private fun resolveSuccess(
        it: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        AppLogger.logCore.logInfo(this::class.java.simpleName, "NtpConflictResolvePerformer set domainName success")
        // The step is marked completed before the caller's completion receives the success
        // message.
        it.reportAllCompleted()
        completion(Result.factory.success("NtpConflictResolvePerformer success"))
    }

    private fun resolveFail(
        error: Exception,
        completion: (Result<String, Exception>) -> Unit
    ) {
        AppLogger.logCore.logError(this::class.java.simpleName, "NtpConflictResolvePerformer set dns failed with error $error")
        completion(Result.factory.failure(error))
    }
}
