/*
 * Checks each device of a job for its newest available firmware and sends the version found to
 * telemetry. loadInputFromJobContext fills devices from the job context's JSON device list, and
 * isOneOfNeededInfoEmpty reports whether that list is empty. doAction starts one asynchronous
 * firmware check per device that belongs to the site. A CompletionCounter counts the checks still
 * running, and its completion handler ends the step.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware

import app.action.StepActionBase
import app.result.Result
import app.util.CompletionCounter
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.extension.toJSONArray
import com.beltaro.common.utility.extension.toJSONObjectList
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.asdService.FirmwareAsdManager
import com.beltaro.service.site.SiteUtil
import com.dravifen.CiscoLogger as NativeLogger

/**
 * Preformer to check device's firmware version and send it to telemetry
 */
class CheckFirmwareAndSendTelemetryPerformer : StepActionBase(), JobStepActionContextable {

    /**
     * Replaced as a whole when the job context holds a parsable device list; otherwise it keeps
     * its previous value.
     */
    var devices = listOf<Device>()

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: ((Result<String, Exception>) -> Unit),
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        try {
            // Any exception thrown while preparing the step becomes a failed result, and no device
            // is checked.
            prepareDoActionWithStep(jobStepAction)
        } catch (e: java.lang.Exception) {
            completion(Result.factory.failure<String, java.lang.Exception>(e))
            return
        }

        // The first device's site id is used as the site for every device, so a null site id here
        // means no device is checked.
        val siteId = devices[0].siteId
        NativeLogger.logDebug(
            tag = CheckFirmwareAndSendTelemetryPerformer::class.java.simpleName,
            message = "CheckFirmwareAndSendTelemetryPerformer siteId is $siteId"
        )
        // Counts checks that are still running; it is incremented before each asynchronous check
        // starts and decremented in that check's callback.
        val group = CompletionCounter()
        devices.forEach { device ->
            if (siteId != null && SiteUtil.isDeviceInSite(siteId, device.macAddress)) {
                group.increment()
                FirmwareAsdManager
                    .checkNewFirmware(device) { getFirmware ->
                        if (getFirmware != null) {
                            NativeLogger.logDebug(
                                tag = CheckFirmwareAndSendTelemetryPerformer::class.java.simpleName,
                                message = "CheckFirmwareAndSendTelemetryPerformer get lastest version ${getFirmware.version} of ${device.macAddress}"
                            )

                            TelemetryManager.instance.sendFirmwareUpgradeTelemetry(siteId, device, getFirmware.version)
                        } else {
                            NativeLogger.logError(
                                tag = CheckFirmwareAndSendTelemetryPerformer::class.java.simpleName,
                                message = "CheckFirmwareAndSendTelemetryPerformer get lastest version of ${device.macAddress} is empty"
                            )
                        }

                        // Decremented on both the found and the empty branch, so a device without
                        // firmware data still counts as finished.
                        group.decrement()
                    }
            }
        }

        // The step is only reported complete and given its success result from this handler, not
        // when the loop ends.
        group.setOnCompleted {
            jobStepAction.reportAllCompleted()

            completion(Result.factory.success("Finished CheckDeviceFmVersionAndSendTelemetryPerformer"))
        }
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Without a job context the current device list is kept.
        val jobContext = getJobContextFrom(jobStepAction) ?: return

        val jsonDeviceList = jobContext.getRaw(ContextKey.deviceList)
        // A missing key or a value that is not a JSON array leaves devices unchanged; each JSON
        // object is turned into a map and built into a Device.
        jsonDeviceList?.toJSONArray()?.let { jsonArray ->
            devices = jsonArray.toJSONObjectList().map {
                Device.Builder().buildFromReadableMap(it.toWritableMap()).build()
            }
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return devices.isEmpty()
    }
}
