/*
 * Reuses the generic device upload for the CBW mesh image. After the superclass loads the job
 * context, the type is set to CbwMesh and the local file name is derived from the device's
 * generation. Step-context loading is left empty, so no file name is read from the step context.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware.UpgradeCbwSpecific

import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.service.device.actionPerformer.upgradeFirmware.FirmwareUploadToDevicePerformer
import com.beltaro.service.device.asdService.model.FirmwareType
import org.json.JSONException

class FirmwareUploadCbwMeshPerformer : FirmwareUploadToDevicePerformer() {


    // prepare input for calling super class
    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        super.loadInputFromJobContext(jobStepAction)
        firmwareType = FirmwareType.CbwMesh

        // A missing device falls back to the non-Wi-Fi 6 name, ap1g5-capwap.
        firmwareLocalFileName = device?.let {
            if (it.isWifi6) {
                "ap1g8-capwap"
            } else {
                "ap1g5-capwap"
            }
        } ?: "ap1g5-capwap"
    }

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        //@ as firmware local file will override by super.loadInputFromJobContext
    }
}
