/*
 * Waits a configurable delay, hands the site's managed SSID to the wireless reporter, then runs a
 * domain-based device scan whose delegate records the master AP and a WLC. When the scan finishes,
 * the master AP's firmware version is fetched, the device, WLC and site config are written into
 * the job context, and the job's MAC-based ids are rewritten to the found AP's MAC before the job
 * is saved. Success or failure reaches the caller through the stored completion, so
 * doActionAfterPreparation must set it before any scan callback can fire. A missing master AP,
 * missing context or failed firmware lookup ends in a failure result.
 */
package com.beltaro.service.device.actionPerformer.addMastAP

import com.beltaro.MainApplication
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextCombineType
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepProgress
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceDeployState
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.autodiscovery.discoveryProvider.DeviceDiscoveryManager
import com.beltaro.service.device.autodiscovery.discoveryProvider.DiscoveryDelegate
import com.beltaro.service.device.autodiscovery.discoveryProvider.ScanMethod
import com.facebook.react.bridge.ReadableMap
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.result.Result
import site.SiteRepository
import reporting.WirelessJobStepReporter

import org.json.JSONArray
import org.json.JSONObject

class MasterApUpdatePerformer() : AddMastAPBasePerformer() {
    /**
     * Holds the last WLC the scan reported; it may stay null, and a missing WLC does not fail the
     * step.
     */
    var wlc: Device? = null
    var masterAp: Device? = null
    var deviceDiscoveryManager: DeviceDiscoveryManager? = null
    /**
     * Filled by loadInputFromJobContext and required by isOneOfNeededInfoEmpty; the scan delegate
     * force-unwraps it, so it must be loaded before scanning.
     */
    var hostname: String? = null
    /**
     * Assigned in doActionAfterPreparation; both delegate callbacks invoke it, so they must not
     * run before that assignment.
     */
    lateinit var completion: (Result<String, Exception>) -> Unit

    var delaySeconds: Long = 5L

    val deviceScanDelegate: DiscoveryDelegate = object : DiscoveryDelegate {
        override fun deviceScanDidFind(device: Device, scanMethod: ScanMethod) {
            AppLogger.logDebug(
                javaClass.simpleName,
                "MasterApUpdatePerformer domainScanDidFind device macaddress=${device.macAddress}"
            )
            // Each master AP found overwrites the field, so with several matches the last one
            // reported is kept, stamped with the loaded hostname and DEPLOYING state.
            if (device.isMasterAp) {
                device.hostname = hostname!!
                device.deployStateEnumValue = DeviceDeployState.DEPLOYING
                masterAp = device
            } else if (device.isWLC) {
                wlc = device
            }
        }

        override fun deviceScanDidFinishScanning(isWLCUnauthorized: Boolean) {
            AppLogger.logDebug(
                javaClass.simpleName,
                "MasterApUpdatePerformer finish domain scan"
            )
            // Only the master AP is mandatory here; a null WLC still proceeds to the firmware
            // lookup.
            if (masterAp == null) {
                //Master AP is not found in this stage, it is error
                AppLogger.logDebug(
                    javaClass.simpleName,
                    "MasterApUpdatePerformer couldn't found mast ap"
                )
                completion(Result.failure(JobError.DeviceNotFound.exception))
            } else {
                getFirmwareVersion()
            }
        }
    }

    private fun getFirmwareVersion() {
        // The let binds a local copy so the asynchronous callback keeps working on the same device
        // even if the field is reassigned meanwhile.
        masterAp?.let { masterAp ->
            DeviceServices.instance.getFirmwareVersion(masterAp) {
                when (it) {
                    is Result.Success -> {
                        val firmwareVersion: FirmwareVersion = it.successValue
                        masterAp.firmwareVersion = firmwareVersion
                        val jobContext = getJobContextFrom(jobStepAction)
                        val jobStepContext = getJobStepContextFrom(jobStepAction)
                        val deviceMap = masterAp.toJsObjectMap()
                        val mapString = deviceMap.jsonString()
                        val deviceMapJsonArray = JSONArray().put(
                            JSONObject(mapString)
                        )
                        // The device list is a one-element JSON array; if extras is null, the safe
                        // call leaves it null and nothing is stored.
                        jobStepContext?.apply {
                            extras = extras?.put(
                                ContextKey.deviceList.key,
                                deviceMapJsonArray
                            )
                        }
                        val actionName = jobStepAction.jobStep?.get()?.name

                        // This check is what makes the later siteId!! safe to reach; any missing
                        // piece fails with JobContextNotFound before the context is touched.
                        if (
                            jobContext == null
                            || actionName == null
                            || siteId == null
                        ) {
                            AppLogger.logDebug(
                                javaClass.simpleName,
                                "MasterApUpdatePerformer context error"
                            )
                            completion(
                                Result.failure(JobError.JobContextNotFound.exception)
                            )
                            return@getFirmwareVersion
                        }

                        // get site configs
                        val siteId = this.siteId
                        val siteRepository = SiteRepository()
                        val site = siteRepository.getSite(siteId!!)
                        // All four entries use the Current combine type; the master AP is stored
                        // twice, once under the action-scoped device key and once under the
                        // masterAp key.
                        jobContext.apply {
                            add(
                                masterAp.jsonString(),
                                ContextKey.combineActionKey(actionName, ContextKey.device),
                                ContextCombineType.Current
                            )
                            add(
                                masterAp.jsonString(),
                                ContextKey.masterAp,
                                ContextCombineType.Current
                            )
                            // A null WLC or a null site config is serialized by Gson as the text
                            // null rather than skipped.
                            add(
                                wlc.jsonString(),
                                ContextKey.wlc,
                                ContextCombineType.Current
                            )
                            add(
                                site?.siteConfig?.toJsObjectMap().jsonString(),
                                ContextKey.siteConfig,
                                ContextCombineType.Current
                            )
                        }

                        // The cluster's recorded master id is the MAC to replace; when absent it
                        // becomes empty, which makes replaceMacAddressInJob leave ids and keys
                        // unchanged while still assigning the new MAC.
                        val originMacAddress: String =
                            jobStepAction.jobStep?.get()?.deviceCluster?.masterDeviceId ?: ""
                        val nowMacAddress: String = masterAp.macAddress
                        val job = jobStepAction.jobStep?.get()?.job?.get()
                        if (job != null) {
                            replaceMacAddressInJob(job, originMacAddress, nowMacAddress)
                        }
                        // Saving after the rewrite persists the re-keyed progress and renamed
                        // steps and actions.
                        job?.save()

                        // Progress is reported complete before the completion fires, so the caller
                        // sees the finished step when it resumes.
                        jobStepAction.reportAllCompleted()
                        completion(Result.success("OK"))

                        AppLogger.logDebug(
                            MasterApUpdatePerformer::class.java.simpleName,
                            "MasterApUpdatePerformer getFirmwareVersion success version = ${firmwareVersion.version}"
                        )
                    }
                    is Result.Failure -> {
                        val error = it.failureError
                        AppLogger.logDebug(
                            MasterApUpdatePerformer::class.java.simpleName,
                            "get firmware version failed with error=${error.localizedMessage}"
                        )
                        completion(Result.failure(error))
                    }
                }
            }
        }
    }

    /**
     * Rewrites every place the job stores the master MAC. Example: oldMac AA11, newMac BB22 turns
     * progress key deploy-AA11 into deploy-BB22, and a device progress entry whose id is exactly
     * AA11 becomes BB22.
     */
    fun replaceMacAddressInJob(job: Job, oldMac: String, newMac: String) {

        job.progress?.stepProgress?.let { map ->
            val keys = map.keys
            // Re-key each step progress entry with the new MAC address
            for (key in keys) {
                // String replace substitutes every occurrence of oldMac inside the key; an empty
                // oldMac keeps the key as it is.
                val keyNow: String = if (oldMac.isEmpty()) key else key.replace(oldMac, newMac)
                val value: JobStepProgress? = map[key]
                value?.deviceProgress?.forEach {
                    if (it.deviceId == oldMac) {
                        it.deviceId = newMac
                    }
                }
                // Removing then reinserting moves the entry to its new key; when keyNow equals key
                // the same entry is simply put back.
                map.remove(key)
                map[keyNow] = value!!
            }
        }

        job.steps.forEach {
            // The cluster's master id is set to newMac even when oldMac is empty, while step and
            // action ids are only rewritten when there is an old MAC to replace.
            it.deviceCluster?.masterDeviceId = newMac
            if (oldMac.isNotEmpty()) it.id = it.id.replace(oldMac, newMac)
            it.actions.forEach { action ->
                if (oldMac.isNotEmpty()) action.id = action.id.replace(oldMac, newMac)

                // Keep the action progress pointing at the renamed action
                action.progress?.actionId = action.id
                // Unlike the step progress map, every action device progress entry is set to
                // newMac regardless of the id it held before.
                action.progress?.deviceProgress?.forEach { deviceProgressPair ->
                    deviceProgressPair.deviceId = newMac
                }
            }
        }
    }


    /**
     * The scan uses a single domain lookup method; if siteId is null no manager is created and no
     * delegate callback ever fires.
     */
    private fun startDomainScan() {
        siteId?.let { siteId ->
            deviceDiscoveryManager = DeviceDiscoveryManager(
                MainApplication.appContext,
                deviceScanDelegate,
                siteId
            )
            deviceDiscoveryManager?.startScan(
                listOf(
                    ScanMethod.DomainMethod(
                        "ap-controller.example"
                    )
                )
            )
        }
    }

    /**
     * A null or empty site id fails at once; otherwise the SSID is reported if the site and its
     * SSID exist, and the scan is started. The final result then arrives later through the
     * delegate, so this completion parameter is only used for the early failure.
     */
    private fun updateSiteWireless(completion: (Result<String, Exception>) -> Unit) {
        if (siteId.isNullOrEmpty()) {
            AppLogger.logError(
                javaClass.simpleName,
                "MasterApUpdatePerformer updateSiteWireless failed siteId is null or empty"
            )
            completion(Result.failure(JobError.JobContextNotFound.exception))
            return
        }
        siteId?.let {
            localService.getSite(it)?.apply {
                this.getManageSiteSSID()?.let { it1 -> WirelessJobStepReporter.report(jobStepAction, it1) }
            }
        }

        startDomainScan()
        AppLogger.logDebug(
            javaClass.simpleName,
            "MasterApUpdatePerformer updateSiteWireless save successfully "
        )
    }

    override fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        this.completion = completion

        // For example, the default of 5 seconds gives a 5000 ms wait.
        val delayMillis = delaySeconds * 1000
        // doActionAfterPreparation returns immediately; the wait and scan start run on an IO
        // coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            delay(delayMillis)
            updateSiteWireless(completion)
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        // Both the site id and the hostname must be present before the action can run.
        return siteId == null || hostname == null
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        super.loadInputFromJobContext(jobStepAction)
        val contextOperator = getJobContextFrom(jobStepAction) ?: return

        // The hostname is stored as raw JSON and decoded as a string, so a raw value of "ap-01" in
        // quotes yields ap-01.
        val raw = contextOperator.getRaw(ContextKey.hostname.key)
        val decoded: String? = if (raw != null) {
            val gson = GsonUtils.defaultGson
            try {
                gson.fromJson<String>(raw, object : TypeToken<String>() {}.type)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // A missing key or a parse error yields null here, leaving any previously loaded hostname
        // unchanged.
        decoded?.let {
            hostname = it
        }
    }
}

/** Serializes the value with the default Gson, turning a React Native map into a plain map first. */
private fun Any?.jsonString(): String =
    if (this is ReadableMap) {
        GsonUtils.defaultGson.toJson(this.toHashMap())
    } else {
        // Gson turns a null receiver into the text null, which is what the job context receives
        // for absent values.
        GsonUtils.defaultGson.toJson(this)
    }
