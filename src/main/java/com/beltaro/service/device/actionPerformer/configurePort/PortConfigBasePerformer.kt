/*
 * Supplies the shared flow for port configuration steps. loadInputFromJobContext fills device and
 * port from the job and step contexts. doAction runs prepareDoActionWithStep and rejects devices
 * that are not switches. Only after those checks does it call doActionAfterPreparation in the
 * subclass. device and port are mutable fields that both the loading step and the subclass action
 * use.
 */
package com.beltaro.service.device.actionPerformer.configurePort

import app.action.StepActionBase
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.Port
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import org.json.JSONObject
import app.result.Result
import app.session.DeviceRepository

abstract class PortConfigBasePerformer : StepActionBase(), JobStepActionContextable {
    /**
     * Filled by loadInputFromJobContext and read by subclasses; a later load never replaces a
     * non-null value.
     */
    var device: Device? = null
    var port: Port? = null
    /**
     * Created on first access, which happens only when a device must be looked up from the job
     * context.
     */
    val localDeviceDataService: DeviceRepository by lazy {
        DeviceRepository()
    }

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (completion: Result<String, Exception>) -> Unit,
        reportProgress: ((progress: JobStepActionProgress) -> Unit)?,
    ) {
        // Any exception thrown during preparation becomes a failed completion, so the subclass
        // never runs.
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion(Result.failure(e))
            return
        }
        // only support switch
        if (!device!!.isSwitch) {
            completion(Result.failure(DeviceDriverError.NotSupport.exception))
            return
        }
        doActionAfterPreparation(jobStepAction, completion)
    }

    abstract fun doActionAfterPreparation(
        jobStepAction: JobStepAction,
        completion: (completion: Result<String, Exception>) -> Unit,
    )

    /**
     * True when either input is missing, so a step needs both a device and a port.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null || port == null
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Without a job context, nothing is loaded, not even a port that the step context carries.
        val jobContext = getJobContextFrom(jobStepAction) ?: return
        if (device == null) {
            jobContext.getRaw(ContextKey.device)?.let {
                val jsonString = it
                val jsonObject = JSONObject(jsonString)
                val d = Device.Builder().buildFromReadableMap(
                    jsonObject.toWritableMap(),
                ).build()
                // Only the parsed MAC address is used: the field receives the repository's device
                // for that address, not the object built from the context JSON.
                device = localDeviceDataService.findDevice(d.macAddress)
            }
        }

        val jobStepContext = getJobStepContextFrom(jobStepAction)
        if (port == null) {
            (jobStepContext?.extras?.get(ContextKey.port.key) as? String)?.let {
                val jsonObject = JSONObject(it)
                // Both builder passes read the same JSON object, so one entry supplies the port's
                // base fields and its mode and VLAN data.
                port = Port.Builder()
                    .buildFromPort(jsonObject)
                    .buildFromPortModeAndVlanInfo(jsonObject)
                    .build()
            }
        }
    }
}
