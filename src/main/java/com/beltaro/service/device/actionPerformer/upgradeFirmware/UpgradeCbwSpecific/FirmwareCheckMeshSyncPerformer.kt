/*
 * Polls whether a device has finished syncing its mesh firmware image, as one step of a
 * firmware-upgrade job, and completes the step once it has. doAction loads the device from the job
 * context and starts checkMeshSyncStatus. That method launches a coroutine on the instance's IO
 * scope that waits, queries the device service and calls itself again when the sync is not
 * finished or the query fails. The two counters live on the instance and are never reset, so each
 * instance has a single retry budget.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware.UpgradeCbwSpecific

import kotlinx.coroutines.Dispatchers

import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.utility.extension.toWritableMap
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.beltaro.service.device.checkMeshSyncStatus
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.dravifen.CiscoLogger as Logger

import app.action.StepActionBase
import app.result.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

class FirmwareCheckMeshSyncPerformer : StepActionBase(), JobStepActionContextable {

    companion object {
        /**
         * Seconds between polls; the first poll has no delay.
         */
        const val checkInterval = 5L
        /**
         * With 5 s spacing, a first poll plus up to 100 more gives about 500 s of waiting, not
         * counting service time, before a timeout failure.
         */
        const val maxCheckTimes = 100
        /**
         * Counts all failures across the whole poll, not only consecutive ones: the fourth failure
         * ends the step with that error.
         */
        const val maxErrorTolerateTimes = 3
        /**
         * Seconds to wait after sync is reported complete before the step is marked done.
         */
        const val waitTimeAfterCheckSuccess = 45L
    }

    var device: Device? = null
    var currentCheckTimes = 0
    var currentErrorTolerateTimes = 0
    var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    override fun doAction(
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit,
        reportProgress: ((progress: JobStepActionProgress) -> Unit)?
    ) {
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion(Result.failure(e))
            return
        }

        // The completion is not called here; it is called later from the launched coroutine.
        checkMeshSyncStatus(device!!, jobStepAction, completion)
    }

    fun checkMeshSyncStatus(
        device: Device,
        jobStepAction: JobStepAction,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // Only currentCheckTimes sets the delay, so failures before any not-synced answer retry at
        // once, with no spacing.
        val delaySeconds = if (currentCheckTimes == 0) { 0L } else { checkInterval }

        val delayedDriverCall = suspend {
            delay(delaySeconds * 1000)
            DeviceServices.instance.checkMeshSyncStatus(device) { result ->
                when (result) {
                    is Result.Success -> {
                        val isMeshImageSyncCompleted = result.successValue
                        Logger.logDebug(
                            CoroutineScope::class.java.simpleName,
                            "FirmwareCheckMeshSyncPerformer succeed with isMeshImageSyncCompleted: $isMeshImageSyncCompleted")
                        if (isMeshImageSyncCompleted) {
                            // Waits 45 s in its own coroutine, then marks the step fully complete
                            // and only after that reports success.
                            coroutineScope.launch {
                                delay(waitTimeAfterCheckSuccess * 1000)
                                jobStepAction.reportAllCompleted()
                                completion(Result.success("FirmwareCheckMeshSyncPerformer sync success"))
                            }
                        } else if (currentCheckTimes < maxCheckTimes) {
                            Logger.logDebug(
                                CoroutineScope::class.java.simpleName,
                                "FirmwareCheckMeshSyncPerformer current retry times $currentCheckTimes")
                            // Incremented before recursing, so the values 0 through 100 give 101
                            // calls before the check at 77 fails.
                            currentCheckTimes += 1
                            checkMeshSyncStatus(device, jobStepAction, completion)
                        } else {
                            Logger.logError(
                                CoroutineScope::class.java.simpleName,
                                "FirmwareCheckMeshSyncPerformer already tried $currentCheckTimes times")
                            completion(Result.failure(NetworkError.NetworkRequestTimeOut.exception))
                        }
                    }
                    is Result.Failure -> {
                        val error: Exception = result.error
                        if (currentErrorTolerateTimes < maxErrorTolerateTimes) {
                            // Does not touch currentCheckTimes, so the next failure retry after an
                            // early error still runs without delay.
                            currentErrorTolerateTimes += 1
                            checkMeshSyncStatus(device, jobStepAction, completion)
                        } else {
                            Logger.logError(
                                CoroutineScope::class.java.simpleName,
                                "FirmwareCheckMeshSyncPerformer failed with error: $error")
                            completion(Result.failure(error))
                        }
                    }
                }
            }
        }

        // Returns at once; the result arrives only through completion on the IO dispatcher.
        coroutineScope.launch {
            delayedDriverCall()
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        // Only the device is required input for this step.
        return device == null
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        // With no job context, device is left as it is.
        val jobContextFrom = getJobContextFrom(jobStepAction) ?: return
        // A device that is already set is kept and not rebuilt from the context.
        if (device == null) {
            val raw = jobContextFrom.getRaw(ContextKey.device)
            if (raw != null) {
                device = Device.Builder()
                    .buildFromReadableMap(JSONObject(raw).toWritableMap())
                    .build()
            }
        }
    }
}
