/*
 * Runs a job step that refreshes the stored firmware version of a device already known locally.
 * After its inputs are loaded, it checks that the device exists in the local repository. It then
 * registers a callback on the device update manager and asks the manager to reload local devices.
 * When the changed-devices callback fires, it fetches the device's firmware version, saves it,
 * updates the in-memory device, sends firmware upgrade telemetry and completes the step. A
 * 20-second coroutine timer races that callback, and whichever runs first clears the callback so
 * the step finishes once.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import app.action.StepActionBase
import app.device.callback.DeviceUpdateManager
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.FirmwareVersion
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as LogBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Main purpose: to update the firmware version of an existing local device and send a firmware upgrade notification
 *
 */
class DeviceUpdatePerformer : StepActionBase(), JobStepActionContextable {
    /**
     * Can be set directly or filled by loadInputFromJobContext, and must be set before
     * deviceUpdateManager is first read.
     */
    var siteId: String? = null
    var device: Device? = null
    /**
     * Timeout in seconds, so the timer waits 20 * 1000 = 20000 ms before giving up on a device
     * change.
     */
    private val timeoutSec = 20L

    /**
     * Lazy, so it captures siteId at first access; if siteId is null then, this stays null for
     * good and runDeviceUpdateManagerOnce does nothing.
     */
    private val deviceUpdateManager by lazy {
        siteId?.let { DeviceUpdateManager(it) }
    }
    internal val localDeviceDataService by lazy { DeviceRepository() }

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((JobStepActionProgress) -> Unit)?
    ) {
        // Any exception thrown while preparing inputs ends the step as a failure carrying that
        // exception.
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion.invoke(Result.failure(e))
            return
        }

        // The device must already exist locally by MAC address, otherwise the step fails with
        // DeviceNotFound before any update is attempted.
        localDeviceDataService.findDevice(device!!.macAddress)
            ?: run {
                completion.invoke(Result.failure(JobError.DeviceNotFound.exception))
                return
            }

        runDeviceUpdateManagerOnce(jobStepAction, completion)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun runDeviceUpdateManagerOnce(
        jobStepAction: JobStepAction,
        function: (result: Result<String, Exception>) -> Unit
    ) {
        // update devices

        deviceUpdateManager?.let { deviceChangeManager ->
            // stop waiting for device changes once the timeout has passed
            val job = CoroutineScope(Dispatchers.IO).launch {
                delay(timeoutSec * 1000)
                LogBridge.logCore.logInfo(
                    CoroutineScope::class.java.simpleName,
                    "DeviceUpdatePerformer update timeout, just pass"
                )
                deviceUpdateManager?.devicesChangedCallback = null
                jobStepAction.reportAllCompleted()
                function.invoke(Result.success("update timeout, just pass"))
            }
            // Callback branch: it cancels the timer and clears itself first, so a late timer or a
            // repeated device-change event cannot complete the step a second time.
            deviceUpdateManager?.devicesChangedCallback = setDevicesChangedCallback@{ devices ->
                job.cancel()
                deviceUpdateManager?.devicesChangedCallback = null

                // get updated device and firmware version
                val updatedDevice = devices.firstOrNull {
                    // The target is picked from the reloaded list by MAC address, and the first
                    // match is used.
                    it.macAddress == device!!.macAddress
                }
                if (updatedDevice == null) {
                    LogBridge.logCore.logError(
                        DeviceUpdatePerformer::class.java.simpleName,
                        "DeviceUpdatePerformer getFirmwareVersion failed with updateDevice not found"
                    )
                    function.invoke(Result.failure(JobError.DeviceNotFound.exception))
                    return@setDevicesChangedCallback
                }

                // Handles the firmware lookup result; a failure ends the step with that exception,
                // and nothing is saved.
                val deviceChangedCallback: (getFirmwareVersionResult: Result<FirmwareVersion, Exception>) -> Unit =
                    callback@{ getFirmwareVersionResult ->
                        val updatedFirmwareVersion = when (getFirmwareVersionResult) {
                            is Result.Success -> getFirmwareVersionResult.successValue

                            is Result.Failure -> {
                                val exception = getFirmwareVersionResult.failureError
                                val message =
                                    "DeviceUpdatePerformer getFirmwareVersion failed with error $exception"
                                LogBridge.logCore.logError(DeviceUpdatePerformer::class.java.simpleName, message)
                                function.invoke(Result.failure(exception))
                                return@callback
                            }
                        }

                        // Persists the new version, copying it into Realm inside the repository's
                        // update lambda; the second lambda receives the save result.
                        localDeviceDataService.updateDevice(
                            device!!.macAddress,
                            { localDevice, realm ->
                                localDevice.firmwareVersion = realm.copyToRealm(updatedFirmwareVersion)
                            },
                            { updateDeviceResult ->
                                when (updateDeviceResult) {
                                    is Result.Success -> updateDeviceResult.successValue
                                    is Result.Failure -> {
                                        // A failed save ends the step with the save error, and no
                                        // telemetry is sent.
                                        val exception = updateDeviceResult.failureError
                                        val message =
                                            "DeviceUpdatePerformer save firmwareVersion to Realm failed with error $exception"
                                        LogBridge.logCore.logError(
                                            DeviceUpdatePerformer::class.java.simpleName,
                                            message
                                        )
                                        function.invoke(Result.failure(exception))
                                        return@updateDevice
                                    }
                                }
                                // The in-memory device is changed only after the save succeeds,
                                // and only if it already holds a firmware version object.
                                device?.firmwareVersion?.version = updatedFirmwareVersion.version

                                // siteId!! and device!! are non-null here because doAction already
                                // required both before reaching this point.
                                TelemetryManager.get().sendFirmwareUpgradeTelemetry(
                                    siteId!!,
                                    device!!,
                                    updatedFirmwareVersion.version
                                )

                                LogBridge.logCore.logInfo(
                                    DeviceUpdatePerformer::class.java.simpleName,
                                    "DeviceUpdatePerformer update device finished"
                                )
                                // The step is marked completed before success is reported.
                                jobStepAction.reportAllCompleted()
                                function.invoke(Result.success("DeviceUpdatePerformer successfully"))
                            }
                        )
                    }

                DeviceServices.instance.getFirmwareVersion(updatedDevice, deviceChangedCallback)
            }
            // The callback is registered before the load starts, so the changed-devices callback
            // is already in place when the load runs.
            deviceChangeManager.loadLocalDevices()
        }
    }

    /**
     * True when either required input is still missing.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return siteId == null || device == null
    }

    /**
     * Fills only fields that are still null, so values set directly take priority over the job
     * context.
     */
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        val jobContext = getJobContextFrom(jobStepAction) ?: return

        if (siteId == null) {
            jobContext.getRaw(ContextKey.siteId)?.let {
                siteId = it
            }
        }

        // Fallback: siteId is taken from the serialized device stored under the generic device
        // key.
        if (siteId == null) {
            jobContext.getRaw(ContextKey.device)?.let {
                val jsonObject = JSONObject(it)
                val deviceItem = Device.Builder().buildFromReadableMap(jsonObject.toWritableMap()).build()
                siteId = deviceItem.siteId
            }
        }

        val currentStep = jobStepAction.jobStep?.get()
        val currentStepName = currentStep?.name

        // A device stored under the key built from the current step's name takes priority over the
        // generic device key below.
        if (device == null && currentStepName != null) {
            val currentStepDeviceKey = ContextKey.combineActionKey(currentStepName, ContextKey.device)
            jobContext.getRaw(currentStepDeviceKey)?.let {
                val jsonObject = JSONObject(it)
                device = Device.Builder().buildFromReadableMap(jsonObject.toWritableMap()).build()
            }
        }

        if (device == null) {
            jobContext.getRaw(ContextKey.device)?.let {
                val jsonObject = JSONObject(it)
                device = Device.Builder().buildFromReadableMap(jsonObject.toWritableMap()).build()
            }
        }
    }
}
