/*
 * Runs shared preparation for configuration-mismatch checks, and each concrete check supplies its
 * own logic in doActionAfterPreparation. Input comes from two places: the job context gives the
 * full-check flag, the site configuration and the device list, and the step context gives the
 * conflict flag and any stored AP or switch configurations. doAction runs preparation first, then
 * either skips the check or hands control to the subclass. The save methods write the conflict
 * flag and the derived configurations back into the step context.
 */
package com.beltaro.service.device.actionPerformer.selneFen

import app.action.StepActionBase
import app.selnefen.SelneFenManager
import app.result.Result
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.library.job.model.JobStepContext
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.extension.toJSONArray
import com.beltaro.common.utility.extension.toJSONObjectList
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.ApConfiguration
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.SwitchConfiguration
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import org.json.JSONObject

/**
 * Base class for config mismatch check performers. This class is responsible for preparing the data needed for
 * the checks.
 */
abstract class CheckSelneFenBasePerformer : StepActionBase(), JobStepActionContextable {

    var alreadyHasConflict: Boolean = false
    var switchConfigs: List<SwitchConfiguration> = emptyList()
    var apConfig: ApConfiguration? = null
    var siteConfig: SiteConfiguration? = null
    var devices: List<Device> = emptyList()
    var isFullCheck = false

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion(Result.failure(e))
            return
        }

        // A full check always runs, but an incremental check stops as a success once an earlier
        // step has recorded a conflict.
        if (!isFullCheck && alreadyHasConflict) {
            val message = "Already exist conflict, skip this check"
            completion(Result.success(message))
            Logger.logInfo(CheckSelneFenBasePerformer::class.java.simpleName, message)
            return
        }

        "Start doActionAfterPreparation in ${jobStepAction.name}".also {
            Logger.logInfo(CheckSelneFenBasePerformer::class.java.simpleName, it)
        }
        doActionAfterPreparation(jobStepAction, completion)
    }

    abstract fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    )

    override fun getContextKey(key: ContextKey): String {
        return super.getContextKey(key)
    }

    override fun getJobContextFrom(action: JobStepAction): JobContext? {
        return super.getJobContextFrom(action)
    }

    override fun getJobStepContextFrom(action: JobStepAction): JobStepContext? {
        return super.getJobStepContextFrom(action)
    }

    /**
     * Needs siteConfig to be loaded, or the !! throws. The manager gets its own mutable copy of
     * the switch list, so changes it makes to that list don't affect this performer's field.
     */
    fun getNewSelneFenManager(): SelneFenManager {
        return SelneFenManager(siteConfig!!.siteId).apply {
            apConfiguration = apConfig
            switchConfigs = this@CheckSelneFenBasePerformer.switchConfigs.toMutableList()
        }
    }

    /**
     * Returns the first configuration whose MAC matches exactly, or null when none matches.
     */
    fun getSwitchConfig(macAddress: String): SwitchConfiguration? {
        return switchConfigs.firstOrNull { switchConfig ->
            switchConfig.macAddress == macAddress
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean = devices.isEmpty() || siteConfig == null

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // With no job context nothing is loaded, and every field keeps its current value.
        val jobContext = getJobContextFrom(jobStepAction) ?: return

        jobContext.getBool(ContextKey.isFullConfigCheck)?.apply {
            isFullCheck = this
        }

        // The site configuration is parsed only while it is still null, so a value loaded earlier
        // is never replaced.
        if (siteConfig == null) {
            jobContext.getRaw(ContextKey.siteConfig)?.apply {
                siteConfig =
                    SiteConfiguration.buildSiteConfigFromJsObject(JSONObject(this).toWritableMap())
            }
        }

        // The device list is replaced only when the raw string parses into a list; a missing or
        // unparsable value leaves the previous devices in place.
        jobContext.getRaw(ContextKey.deviceList)?.also { rawDeviceListString ->
            rawDeviceListString.toJSONArray()?.toJSONObjectList()?.map {
                Device.Builder()
                    .buildFromReadableMap(it.toWritableMap())
                    .build()
            }
                ?.also { devices ->
                    this.devices = devices
                    // AP and switch configurations are derived from the site configuration, so
                    // nothing is derived until both devices and siteConfig exist.
                    if (this.devices.isNotEmpty() && siteConfig != null) {
                        if (this.devices.any { it.isAccessPoint }) {
                            // An AP configuration that is already set takes priority over the
                            // site's default AP part.
                            apConfig = apConfig ?: siteConfig!!.apConfigPart
                        }

                        val switches = this.devices.filter { it.isSwitch }
                        // Builds one entry per switch, but only if no switch configurations are
                        // loaded yet. For example, two switch devices give two entries, each
                        // tagged with that switch's MAC.
                        if (switches.isNotEmpty() && switchConfigs.isEmpty()) {
                            switchConfigs = switches.map { switch ->
                                siteConfig!!.switchConfigPart.apply {
                                    macAddress = switch.macAddress
                                }
                            }
                        }
                    }
                }
        }
    }

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        val jobStepContext = getJobStepContextFrom(jobStepAction) ?: return
        // A value from the step context overwrites the current field; a missing key leaves it
        // unchanged.
        jobStepContext.getBool(ContextKey.alreadyHasConflict)?.apply {
            alreadyHasConflict = this
        }

        jobStepContext.getRaw(ContextKey.apConfig)?.apply {
            apConfig = GsonUtils.defaultGson
                .fromJson(this, object : TypeToken<ApConfiguration?>() {}.type)
        }

        jobStepContext.getRaw(ContextKey.switchConfigs)?.apply {
            switchConfigs = GsonUtils.defaultGson
                .fromJson(this, object : TypeToken<List<SwitchConfiguration>>() {}.type)
        }
    }

    override fun prepareDoActionWithStep(action: JobStepAction) {
        super.prepareDoActionWithStep(action)
    }

    fun saveAlreadyHasConflictToJobStepContextThenSendNotification(step: JobStep, existConflict: Boolean) {
        // Once the flag is true, the step context is not written again and no telemetry is sent.
        if (alreadyHasConflict) {
            Logger.logDebug(
                CheckSelneFenBasePerformer::class.java.simpleName,
                "saveAlreadyHasConflict value already true, no need to update again"
            )
            return
        }

        // The flag is added to the step's context and then saved, so later steps see it through
        // loadInputFromJobStepContext.
        step.context.apply {
            add(
                GsonUtils.defaultGson.toJson(existConflict),
                ContextKey.alreadyHasConflict
            )
        }.apply {
            step.saveContext(this)

            // Telemetry is sent only when a conflict was found, and it needs a non-null
            // siteConfig.
            if (existConflict) {
                TelemetryManager.instance
                    .sendConfigurationMismatchTelemetry(siteConfig!!.siteId, true)
            }
        }
    }

    fun saveConfigToJobStepContext(step: JobStep) {
        // Only values that are present are added: a null apConfig or an empty switch list is
        // skipped, but the context is always saved.
        step.context.apply {
            apConfig?.let {
                add(
                    GsonUtils.defaultGson.toJson(it),
                    ContextKey.apConfig
                )
            }

            if (switchConfigs.isNotEmpty()) {
                add(
                    GsonUtils.defaultGson.toJson(switchConfigs),
                    ContextKey.switchConfigs
                )
            }
        }.apply {
            step.saveContext(this)
        }
    }
}
