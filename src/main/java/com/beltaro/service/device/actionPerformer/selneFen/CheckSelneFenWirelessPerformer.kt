/*
 * Checks the access point's wireless settings against the site configuration. It reads the SSID
 * list from the first discovered access point, stores that list on the AP config and saves it to
 * the job step context. It then has a fresh SelneFen manager check every collected VLAN id. It
 * records whether conflicts exist and sends the result on. Each of the three outcomes (checked,
 * SSID lookup failed, no access point) runs handleFullCheckAndSendCompleteEvent before calling
 * completion with a success result.
 */
package com.beltaro.service.device.actionPerformer.selneFen

import app.result.Result
import app.session.DeviceRepository
import com.beltaro.MainApplication
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.dal.deviceDriver.driver.model.Wireless
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.site.selneFen.SelneFenService
import com.dravifen.CiscoLogger as NativeLog
import io.realm.RealmList

class CheckSelneFenWirelessPerformer : CheckSelneFenBasePerformer() {
    /**
     * Created on first use, which happens only on a full check that saves configurations.
     */
    val localService: DeviceRepository by lazy { DeviceRepository() }

    override fun doActionAfterPreparation(jobStepAction: JobStepAction,
                                          completion: (Result<String, Exception>) -> Unit) {
        val stepAny = jobStepAction.jobStep!!.get()!!

        var apMac: String = ""
        // Only the first access point found is queried; other access points in the list are not
        // checked.
        var discoveredAPDevices: List<Device> = this.devices.filter { it.isAccessPoint }
        if (discoveredAPDevices.isNotEmpty()) {
            discoveredAPDevices.first().let {
                apMac = it.macAddress
            }

            DeviceServices.instance.getSsids(apMac) { wifiResult ->
                when(wifiResult) {
                    is Result.Success -> {
                        val configs: List<Wireless> = wifiResult.successValue
                        // Replaces the stored wireless list with the fetched one as a Realm list;
                        // nothing is stored when apConfig is null.
                        apConfig?.wirelessConfigs = RealmList(*configs.toTypedArray())
                        // Saved before the manager is created, so the check below can see the
                        // freshly fetched SSIDs.
                        saveConfigToJobStepContext(stepAny)
                        val configManager = getNewSelneFenManager()
                        // Every VLAN id the manager collects gets its own wireless check before
                        // hasConflicts reads the combined result.
                        configManager.collectVlanIds()
                            .forEach { vlanId ->
                                configManager.checkWireless(vlanId)
                            }
                        val selneFenExist = configManager.hasConflicts()
                        NativeLog.logCore.logInfo(CheckSelneFenWirelessPerformer::class.java.simpleName,
                                "CheckSelneFenWirelessPerformer has conflict $selneFenExist")
                        NativeLog.logCore.logDebug(CheckSelneFenWirelessPerformer::class.java.simpleName,
                                "Send config mismatch alreadyHasConflict: $alreadyHasConflict , existConflict: $selneFenExist")
                        // Mismatch telemetry with false is sent only when no conflict existed
                        // before and none was found now. For example, alreadyHasConflict true and
                        // selneFenExist false sends nothing.
                        if (!alreadyHasConflict && !selneFenExist) {
                            TelemetryManager.instance.sendConfigurationMismatchTelemetry(siteConfig!!.siteId, false)
                        }
                        // Stores the new conflict state so that later steps compare against this
                        // run.
                        saveAlreadyHasConflictToJobStepContextThenSendNotification(stepAny, selneFenExist)
                        handleFullCheckAndSendCompleteEvent()
                        completion(Result.factory.success("finished CheckSelneFenWirelessPerformer"))
                    }
                    is Result.Failure -> {
                        NativeLog.logCore.logError(this::class.java.simpleName,
                            "getDeviceSsids with $apMac failed with error ${wifiResult.failureError}")
                        handleFullCheckAndSendCompleteEvent()
                        // A failed SSID lookup is logged but still reported as success, so the job
                        // is not failed by it.
                        completion(Result.factory.success("CheckSelneFenWirelessPerformer finished with failed"))
                    }
                }
            }
        } else {
            handleFullCheckAndSendCompleteEvent()
            completion(Result.factory.success("no need to check wireless mismatch"))
        }
    }

    /**
     * On a full check, saves the AP config (if present) and each switch config through
     * localService, logging any failed save without stopping. It then sends the checking-complete
     * event with the current activity, which may be null. The event is sent once the save calls
     * return, whatever their results.
     */
    fun handleFullCheckAndSendCompleteEvent() {
        // Only a full check persists the collected configurations and reports completion.
        if (isFullCheck) {
            apConfig?.let { apCfg ->
                localService.createOrUpdateApConfig(apCfg) { apResult ->
                    when (apResult) {
                        is Result.Success -> {
                            apResult.successValue
                        }
                        is Result.Failure -> {
                            NativeLog.logCore.logError(CheckSelneFenWirelessPerformer::class.java.simpleName,
                                "createOrUpdateApConfig failed with error ${apResult.failureError}")
                        }
                    }
                }
            }

            switchConfigs.forEach { s ->
                localService.createOrUpdateSwitchConfig(s) { swResult ->
                    when (swResult) {
                        is Result.Success -> {
                            swResult.successValue
                        }
                        is Result.Failure -> {
                            NativeLog.logCore.logError(CheckSelneFenWirelessPerformer::class.java.simpleName,
                                "createOrUpdateSwitchConfig failed with error ${swResult.failureError}")
                        }
                    }
                }
            }
            NativeLog.logCore.logInfo(CheckSelneFenWirelessPerformer::class.java.simpleName,
                "Start send Checking Complete Event")
            SelneFenService.sendCheckingComplete(
                MainApplication.instance.reactContext?.currentActivity
            )
        }
    }
}
