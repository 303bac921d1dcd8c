/*
 * Uploads a local firmware file to a device as one job step, then records in the step context what
 * should follow the upload. The two load methods fill the device and firmware type from the job
 * context and the local file name from the step context. doAction first checks that the device
 * exists in the local repository. For isTeslaSerial devices it refreshes interface connections
 * before calling upgradeFirmware; other devices go straight to upgradeFirmware. On success,
 * upgradeFirmware saves the uploaded file name, an expected reboot wait time and a reboot flag,
 * deletes the local file, clears the upgrade notification and completes the step.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware

import firmware.FirmwareFiles
import app.action.StepActionBase
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.getInterfaceConnections
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.asdService.model.FirmwareType
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONObject

open class FirmwareUploadToDevicePerformer : StepActionBase(), JobStepActionContextable {

    var device: Device? = null

    var firmwareType: FirmwareType? = null

    var firmwareLocalFileName: String? = null

    /**
     * Used both to confirm the device exists before uploading and to count the devices in its site
     * for the mesh wait time.
     */
    var localDeviceDataService = DeviceRepository()

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        val jobContext = getJobContextFrom(jobStepAction)
        // The elvis on each field keeps a value that is already set, so the context only fills
        // fields that are still null.
        jobContext?.let { context ->
            device ?: context.getRaw(withKey = ContextKey.device)?.let { deviceRawData ->
                val writableMap = JSONObject(deviceRawData).toWritableMap()
                device = Device.Builder().buildFromReadableMap(writableMap).build()
            }

            // Undecodable values are ignored
            firmwareType ?: context.getRaw(ContextKey.firmwareType.key)?.let { firmwareTypeRaw ->
                val gson = GsonUtils.Factory.defaultGson
                // The try expression yields the parsed value or null and passes it to the
                // following let, so firmwareType is only assigned after a successful decode.
                try {
                    gson.fromJson<FirmwareType?>(firmwareTypeRaw, object : TypeToken<FirmwareType>() {}.type)
                } catch (e: Exception) {
                    null
                }
            }?.let { firmwareTypeData ->
                firmwareType = firmwareTypeData
            }
        }
    }

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        val jobStepContext = getJobStepContextFrom(jobStepAction)
        jobStepContext?.let { context ->
            firmwareLocalFileName ?: context.getRaw(ContextKey.localFirmwareFileName)?.let {
                firmwareLocalFileName = it
            }
        }
    }

    /**
     * The site id is checked here because the success path force-unwraps it to clear the
     * notification, and saveOutputToContext needs it to count devices.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return firmwareLocalFileName == null ||
            device?.siteId == null ||
            firmwareType == null
    }

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        try {
            // A failure during preparation is passed to completion, and the step returns before
            // any lookup or upload.
            this.prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion.invoke(Result.failure(e))
            return
        }
        // The lookup uses the MAC address, and a missing device fails with DeviceNotFound before
        // any upload starts.
        val localDevice = localDeviceDataService.findDevice(device!!.macAddress)
        if (localDevice == null) {
            completion.invoke(Result.failure(JobError.DeviceNotFound.exception))
            return
        }
        // For these devices the upload runs only inside the getInterfaceConnections callback,
        // whatever that call reports.
        if (device!!.isTeslaSerial) {
            DeviceServices.instance.getInterfaceConnections(device!!, false) {
                this.upgradeFirmware(jobStepAction = jobStepAction, completion = completion)
            }
        } else {
            upgradeFirmware(jobStepAction = jobStepAction, completion = completion)
        }
    }

    private fun upgradeFirmware(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val deviceServices = DeviceServices.instance
        deviceServices.uploadFirmware(
            device = device!!,
            isMesh = firmwareType!! == FirmwareType.CbwMesh,
            fileName = firmwareLocalFileName!!,
            completion = { result ->
                when (result) {
                    is Result.Success -> {
                        AppLogger.logDebug(
                            FirmwareUploadToDevicePerformer::class.java.simpleName,
                            "FirmwareUploadToDevicePerformer succeed with response: ${result.successValue}"
                        )
                        val step = jobStepAction.jobStep?.get()
                        // The step is force-unwrapped here, so if jobStep yields null the success
                        // path throws before the file is removed or completion is called.
                        saveOutputToContext(
                            step = step!!,
                            localFileName = firmwareLocalFileName!!
                        )
                        // The local file is deleted only after a successful upload and after the
                        // context is written; on failure it stays on disk.
                        FirmwareFiles.removeFile(filename = firmwareLocalFileName!!)
                        TelemetryManager.instance
                            .removeFirmwareUpgradeNotification(
                                siteId = device!!.siteId!!,
                                macAddress = device!!.macAddress
                            )
                        jobStepAction.reportAllCompleted()
                        completion.invoke(Result.success("FirmwareUploadToDevicePerformer success"))
                    }
                    is Result.Failure -> {
                        AppLogger.logError(
                            FirmwareUploadToDevicePerformer::class.java.simpleName,
                            "FirmwareUploadToDevicePerformer failed with error:${result.failureError}"
                        )
                        // On failure the context, the local file and the notification are left as
                        // they were.
                        completion.invoke(Result.failure(result.failureError))
                    }
                }
            }
        )
    }

    fun saveOutputToContext(step: JobStep, localFileName: String) {
        val context = step.context
        val siteUuid = device?.siteId
        // If any of these values is missing, nothing is written, not even the uploaded file name.
        if (localFileName.isEmpty() ||
            device == null ||
            siteUuid == null
        ) {
            AppLogger.logError(
                FirmwareUploadToDevicePerformer::class.java.simpleName,
                "The firmware which was uploaded can not be empty"
            )
            return
        }

        context.add(localFileName, ContextKey.uploadedFileName)

        val deviceCount = localDeviceDataService.getDevicesBySite(siteUuid).size
        val waitTimeBuffer = 250L
        val firmwareType = firmwareType

        // For example, a CbwMesh upload in a site with 4 local devices gives 4 × 150 + 250 = 850;
        // the other known types use fixed constants, and CbwBundle and CbwRoot also depend on
        // isWifi6.
        val expectedWaitTime = when (firmwareType) {
            FirmwareType.Cbs -> {
                FirmwareUpgradeConstants.cbsRebootWaitTime
            }
            FirmwareType.CbwBundle,
            FirmwareType.CbwRoot -> {
                if (device!!.isWifi6) {
                    FirmwareUpgradeConstants.cbwWifi6RebootWaitTime
                } else {
                    FirmwareUpgradeConstants.cbwRebootWaitTime
                }
            }
            FirmwareType.CbwMesh -> {
                deviceCount * 150L + waitTimeBuffer
            }
            else -> { // Unknown firmware type
                FirmwareUpgradeConstants.maxRebootWaitTime
            }
        }

        context.add(expectedWaitTime.toString(), ContextKey.expectedWaitTime)

        context.add(true.toString(), ContextKey.isRebootForFirmwareUpgrade)

        // The context is persisted once, after all three keys have been added.
        step.saveContext(context)
    }
}
