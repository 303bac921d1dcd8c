/*
 * Saves a device read from the job context into the local repository as deployed, then clears its
 * existing notifications and reports the step done. doAction stores the completion callback and
 * the step, then startAddDevice hands the device to addDeviceToSite. For a stack, switch stack
 * info is fetched first so the saved member MAC list is current and the other members' own records
 * are removed. Control then runs through callbacks: a successful addDevice leads to
 * handleNotification, and a successful notification delete leads to finishAction. Any failure
 * along the chain ends the action by passing the error to completion, which must be assigned
 * before these steps start.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import app.action.StepActionBase
import app.result.Result
import app.session.DeviceRepository
import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.notification.CBDNotificationManager
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.features.device.model.DeviceDeployState
import com.beltaro.service.device.getSwitchStackInfo
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONObject

class SaveToLocalDatabasePerformer: StepActionBase(), JobStepActionContextable {
    /**
     * Assigned in doAction only after preparation succeeds; every callback path reads it, so
     * invoking it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var completion: (Result<String, Exception>) -> Unit
    var jobStepAction: JobStepAction? = null
    /**
     * Filled by loadInputFromJobContext, which leaves a device that is already set untouched.
     */
    var device: Device? = null

    /**
     * Deletes the stored record of every stack member except the active switch, and only where
     * findDevice returns one. Example: active A with members [A, B, C] keeps A and deletes B and C
     * if they exist.
     */
    fun deleteScannedMember(activeMac: String, memberMacs: List<String>) {
        for (memberMac in memberMacs) {
            if (memberMac == activeMac) {
                continue
            }
            val scannedDevice = DeviceRepository().findDevice(memberMac)
            scannedDevice?.also {
                DeviceRepository().deleteDeviceById(memberMac, null)
            }
        }
    }

    private fun addDeviceToSite(device: Device) {
        // Marked deployed before either branch, so the saved record carries this state.
        device.deployState = DeviceDeployState.DEPLOYED.rawValue
        if (device.isStack) {
            DeviceServices.instance.getSwitchStackInfo(device, false) {
                when (it) {
                    is Result.Success -> {
                        val memberMacs = it.successValue.map { deviceInSwitchStackInfo ->
                            deviceInSwitchStackInfo.macAddress
                        }
                        // Replaces the list rather than appending to it, so members that left the
                        // stack drop out of the saved list.
                        device.memberMacs.clear()
                        device.memberMacs.addAll(memberMacs)
                        createOrUpdateDevice(device)
                        // Runs right after the save is started, not from its callback, so the
                        // deletion does not wait for the save result.
                        deleteScannedMember(device.macAddress, memberMacs)
                    }
                    is Result.Failure -> {
                        val errorToReport = it.failureError
                        val errorMessage = "getSwitchStackInfo fail error=${errorToReport}"
                        AppLogger.logError(this@SaveToLocalDatabasePerformer::class.java.simpleName, errorMessage)
                        // On this path the device is not saved at all.
                        completion.invoke(Result.failure(errorToReport))
                    }
                }
            }
        } else {
            createOrUpdateDevice(device)
        }
    }
    /**
     * The telemetry in also is sent as soon as deleteForDevice returns, whatever its callback
     * later reports; a null siteId is sent as an empty string.
     */
    private fun handleNotification(device: Device) =
            CBDNotificationManager.instance.deleteForDevice(device.macAddress) {
                when (it) {
                    is Result.Success -> {
                        AppLogger.logVerbose(this::class.java.simpleName, "${this::class.java.simpleName} remove exist notification success for ${device.macAddress}")
                        finishAction()
                    }
                    is Result.Failure -> {
                        val errorMessage = "${this::class.java.simpleName} failed remove exist notification ${device.macAddress}, error ${it.failureError}"
                        AppLogger.logError(this::class.java.simpleName, errorMessage)
                        completion.invoke(Result.failure(it.failureError))
                    }
                }
            }.also {
                TelemetryManager.instance.sendReachableTelemetry(device.siteId ?: "", device.macAddress, device.hostname, true)
            }

    /**
     * First link of the callback chain: a successful save goes on to notification cleanup, and a
     * failed one ends the action with the repository error.
     */
    fun createOrUpdateDevice(device: Device) {
        val deviceRepository = DeviceRepository()
        deviceRepository.addDevice(device) {
            when (it) {
                is Result.Success -> {
                    AppLogger.logVerbose(this::class.java.simpleName, "${this::class.java.simpleName} save success with ${device.macAddress}")
                    handleNotification(device)
                }
                is Result.Failure -> {
                    val errorMessage = "${this::class.java.simpleName} save failed with ${device.macAddress}, error ${it.failureError}"
                    AppLogger.logError(this::class.java.simpleName, errorMessage)
                    completion.invoke(Result.failure(it.failureError))
                }
            }
        }
    }
    private fun finishAction() =
            AppLogger.logVerbose(this::class.java.simpleName, "save to local performer success").also {
                // Marks the step fully completed before signalling success through completion.
                jobStepAction?.reportAllCompleted()
                completion.invoke(Result.success("${this::class.java.simpleName} success"))
            }

    private fun startAddDevice() {
        // A missing device ends the action with JobContextNotFound instead of throwing.
        device?.also { addDeviceToSite(it) } ?: let {
            AppLogger.logError(this::class.java.simpleName, "The device is null")
            completion.invoke(Result.failure(JobError.JobContextNotFound.exception))
        }
    }

    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        AppLogger.logVerbose(this::class.java.simpleName, "Start execute SaveToLocalDatabasePerformer")

        // A preparation failure returns before completion is stored, so the error goes straight to
        // the callback passed in.
        try {
            this.prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            AppLogger.logError(this::class.java.simpleName, "prepareDoActionWithStep failed with $e")
            completion.invoke(Result.failure(e))
            return
        }

        this.completion = completion
        this.jobStepAction = jobStepAction
        AppLogger.logVerbose(this::class.java.simpleName, "Start save to local database")

        startAddDevice()
    }

    //JobStepActionContextable
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // Looks up the device JSON first under the key built from the action name, then under the
        // one built from the parent job step name. Each later lookup runs only while the device is
        // still null, and a device already set is kept. Malformed JSON makes JSONObject throw out
        // of this method.
        getJobContextFrom(jobStepAction)?.also {
            jobStepAction.name.also { actionName ->
                val jobStepName = jobStepAction.jobStep?.get()?.name
                val actionKey = ContextKey.combineActionKey(actionName, ContextKey.device)
                if (this.device == null) {
                    it.getRaw(actionKey)?.also { rawValue ->
                        this.device = Device.Builder().buildFromReadableMap(JSONObject(rawValue).toWritableMap()).build()
                    }
                }
                if (this.device == null && jobStepName != null) {
                    it.getRaw(ContextKey.combineActionKey(jobStepName, ContextKey.device))?.also { rawValue ->
                        this.device = Device.Builder().buildFromReadableMap(JSONObject(rawValue).toWritableMap()).build()
                    }
                }
            }
        }
    }

    /**
     * True only when no device was loaded.
     */
    override fun isOneOfNeededInfoEmpty(): Boolean {
        return this.device == null
    }
}
