/*
 * Extracts a firmware bundle zip into the firmware directory, then checks that it produced both a
 * root image and a mesh image for the device's generation. doAction loads inputs through
 * prepareDoActionWithStep, with the device taken from the job context and the zip name from the
 * step context, and checks that the device is in the local repository before touching any files.
 * All outcomes, including caught exceptions, are reported through the completion callback.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware.UpgradeCbwSpecific

import app.action.StepActionBase
import app.result.Result
import app.session.DeviceRepository
import firmware.FirmwareFiles
import app.util.FileHelper
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.asdService.error.AsdError
import com.dravifen.CiscoLogger as Logger
import org.json.JSONException
import org.json.JSONObject

class FirmwareUnzipCBWBundleZipPerformer : StepActionBase(), JobStepActionContextable {

    private val localDeviceDataService: DeviceRepository by lazy { DeviceRepository() }
    var device: Device? = null
    var firmwareLocalFileName: String? = null

    override fun doAction(
            jobStepAction: JobStepAction,
            completion: ((Result<String, Exception>) -> Unit),
            reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        try {
            // Any exception thrown while preparing inputs ends the step here as a failure, before
            // any file work.
            prepareDoActionWithStep(jobStepAction)
        } catch (ex: Exception) {
            completion(Result.failure(ex))
            return
        }

        // check if device exist in local DB or not
        localDeviceDataService.findDevice(device!!.macAddress) ?: run {
            // A device missing from the local database fails the step, even when the zip is
            // present.
            completion(Result.failure(JobError.DeviceNotFound.exception))
            return
        }
        val firmwareFile = FirmwareFiles.getFile(firmwareLocalFileName!!)
        // The name must end in lowercase ".zip" and the file must exist; both "bundle.ZIP" and a
        // missing file fall through to NoFirmwareImageFounded.
        if (firmwareLocalFileName!!.isSuffixZip() && firmwareFile.exists()) {
            try {

                // A Wi-Fi 6 device expects ap1g8 and ap1g8-capwap, and any other device expects
                // ap1g5 and ap1g5-capwap; these match the names the CBW root and mesh upload
                // performers read.
                val rootImageName = if (device!!.isWifi6) "ap1g8" else "ap1g5"
                val meshImageName = if (device!!.isWifi6) "ap1g8-capwap" else "ap1g5-capwap"
                FirmwareFiles.markRequired(rootImageName)
                FirmwareFiles.markRequired(meshImageName)
                // Extraction runs after both names are marked and before the zip is deleted, so if
                // it throws, the zip stays on disk when the catch branch runs.
                FileHelper.extractZip(firmwareFile, FirmwareFiles.directory())
                // clean up after unzip
                firmwareFile.delete()

                // check image
                val rootImg = FirmwareFiles.getFile(rootImageName)
                val meshImg = FirmwareFiles.getFile(meshImageName)
                // Both images are required; if either is absent, the step fails even though the
                // zip has already been deleted.
                if (rootImg.exists() && meshImg.exists()) {
                    Logger.LogCore.logInfo("${FirmwareUnzipCBWBundleZipPerformer::class.java.simpleName}",
                            "FirmwareUnzipCBWBundleZipPerformer unzip file success")
                    jobStepAction.reportAllCompleted()
                    completion(Result.success("FirmwareUnzipCBWBundleZipPerformer unzip successfully"))
                } else {
                    Logger.LogCore.logError("${FirmwareUnzipCBWBundleZipPerformer::class.java.simpleName}",
                            "FirmwareUnzipCBWBundleZipPerformer unzip failed with missing root or mesh image")
                    completion(Result.failure(AsdError.NoFirmwareImageFounded.exception))
                }
            } catch (ex: Exception) {
                Logger.LogCore.logError("${FirmwareUnzipCBWBundleZipPerformer::class.java.simpleName}", "FirmwareUnzipCBWBundleZipPerformer unzip failed with error: ")
                completion(Result.failure(ex))
            }
        } else {
            completion(Result.failure(AsdError.NoFirmwareImageFounded.exception))
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return (firmwareLocalFileName == null) || (device == null)
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        // A device that is already set is kept; otherwise it is parsed from the raw JSON string,
        // and a malformed string throws JSONException.
        if (device == null) {
            jobContext.getRaw(ContextKey.device)?.let {
                device = Device.Builder().buildFromReadableMap(JSONObject(it).toWritableMap()).build()
            }
        }
    }

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        val jobStepContext = getJobStepContextFrom(jobStepAction) ?: return
        // The file name is only replaced when the step context holds this key.
        jobStepContext.getRaw(ContextKey.localFirmwareFileName)?.let {
            firmwareLocalFileName = it
        }
    }
}

private fun String.isSuffixZip(): Boolean {
    // This is a case-sensitive full match: "fw.zip" passes, while "fw.zip.bak" and "fw.ZIP" do
    // not.
    val regex = ".*\\.zip\$".toRegex()
    return regex.matches(this)
}
