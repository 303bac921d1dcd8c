/*
 * Resolves a timezone conflict by writing a chosen DeviceTimezone either to one device or to the
 * stored site. loadInputFromJobContext decodes the timezone from raw JSON in the job context with
 * Gson, but only when none was set beforehand. isOneOfNeededInfoEmpty treats a missing timezone as
 * missing input. doActionAfterPreparation sends the value to the device when one is set and
 * otherwise to the site. Both paths finish through resolveSuccess, which marks the job step
 * completed before reporting, or through resolveFail, which logs and forwards the error.
 */
package com.beltaro.service.device.actionPerformer.selneFen.resolveConflicts

import app.result.Result
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceTimezone
import com.beltaro.service.device.DeviceServices
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONException

class TimezoneConflictResolvePerformer : SelneFenResolveBasePerformer() {

    /**
     * The timezone to apply. If a caller assigns it before loading, that value wins over the one
     * in the job context.
     */
    var timezone: DeviceTimezone? = null

    private fun resolveFail(error: Exception, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logError(TimezoneConflictResolvePerformer::class.java.simpleName, "TimezoneConflictResolvePerformer set timezone failed with error $error")
        completion(Result.factory.failure(error))
    }

    private fun resolveSuccess(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(TimezoneConflictResolvePerformer::class.java.simpleName, "TimezoneConflictResolvePerformer set timezone success")
        // The step is reported completed before the completion callback runs.
        jobStepAction.reportAllCompleted()
        completion(Result.factory.success("TimezoneConflictResolvePerformer success"))
    }

    private fun setDeviceTimezone(device: Device, timezone: DeviceTimezone, jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(TimezoneConflictResolvePerformer::class.java.simpleName, "TimezoneConflictResolvePerformer set device timezone device macAddress=${device.macAddress}")

        // This is an asynchronous device call; its result alone routes to resolveSuccess or
        // resolveFail.
        DeviceServices.instance.setDeviceTimezone(device, timezone) { result ->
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

    private fun setSiteTimezone(timezone: DeviceTimezone, jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        AppLogger.logCore.logInfo(TimezoneConflictResolvePerformer::class.java.simpleName, "TimezoneConflictResolvePerformer setSiteTimezone timezoneId =${timezone.timezoneId}")

        // siteId must be non-null here. copyToRealm stores a Realm-managed copy of the plain
        // timezone object inside the site config, so the timezone field itself stays unmanaged. A
        // site without siteConfig is left unchanged, and updateSite's result is still reported.
        localSiteDataService.updateSite(siteId!!,
                { existSite, realm ->
                    existSite.siteConfig?.timezone = realm.copyToRealm(timezone)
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
        // When both a device and a site exist, only the device is updated; timezone must already
        // be non-null for the !! to pass.
        if (device != null) {
            setDeviceTimezone(device!!, timezone!!, jobStepAction, completion)
        }
        else {
            setSiteTimezone(timezone!!, jobStepAction, completion)
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return super.isOneOfNeededInfoEmpty() || timezone == null
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // With no job context, neither the base inputs nor the timezone are loaded.
        val context = getJobContextFrom(jobStepAction) ?: return
        super.loadInputFromJobContext(jobStepAction)

        // Decoding happens only when nothing was set beforehand. For example, a timezone assigned
        // by the caller survives loading even if the context holds a different one.
        if (timezone == null) {
            // A missing key skips decoding, which leaves timezone null, so isOneOfNeededInfoEmpty
            // returns true.
            context.getRaw(ContextKey.timezone.key)?.let {
                val defaultGson = GsonUtils.defaultGson
                val decoded: DeviceTimezone? = try {
                    // The TypeToken gives Gson the target type. fromJson can also return null, for
                    // example for a JSON null literal.
                    defaultGson.fromJson<DeviceTimezone>(it, object : TypeToken<DeviceTimezone>() {}.type)
                } catch (e: Exception) {
                    // Malformed input leaves the timezone unset
                    null
                }
                // Only a non-null decode is stored; a failed or null decode leaves timezone null,
                // and the step then counts as lacking input.
                decoded?.let { timezone ->
                    this.timezone = timezone
                }
            }
        }
    }
}
