/*
 * Runs a job step that asks DeviceServices to export show-tech output from one device and reports
 * the result through a completion callback. doAction prepares the step, and a failure there goes
 * straight to completion; otherwise doExport starts a self-rescheduling coroutine that advances an
 * estimated progress value while the export is pending. The export callback cancels the tick held
 * in curDelayJob, so progress ticks stop once success or failure arrives.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.actionPerformer.JobDeviceContextable
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as NativeLogger

import app.action.StepActionBase
import app.result.Result

import org.json.JSONException

class ShowTechPerformer : StepActionBase(), JobStepActionContextable, JobDeviceContextable {
    override var device: Device? = null
    /**
     * Holds the most recently scheduled progress tick, so cancelling it stops the whole chain of
     * ticks.
     */
    var curDelayJob: Job? = null
    var progress= 0f


    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String,Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion(Result.failure(e))
            return
        }

        device?.let { doExport(it,jobStepAction,completion) }
    }

    fun doExport(theDevice: Device, jobStepAction: JobStepAction, completion: (Result<String,Exception>) -> Unit) {
        // Progress restarts at zero for each export, so reporting begins from the start rather
        // than from an earlier value.
        progress = 0f
        refreshProgress(jobStepAction)
        DeviceServices.instance.exportShowTech(theDevice) { exportResult ->
            curDelayJob?.cancel()
            when (exportResult) {
                is Result.Success -> {
                    NativeLogger.logCore.logVerbose(ShowTechPerformer::class.java.simpleName, "ShowTechPerformer successfully device ${theDevice.macAddress}")
                    jobStepAction.reportAllCompleted()
                    completion(Result.success("ShowTechPerformer success"))
                }
                is Result.Failure -> {
                    NativeLogger.logCore.logError(ShowTechPerformer::class.java.simpleName, "ShowTechPerformer failed with error: ${exportResult.failureError}")
                    completion(Result.failure(exportResult.failureError))
                }
            }
        }
    }

    /**
     * Every second, progress grows by 10 until it reaches 60 and then by 1 until 99, where it
     * stays: 60 is reported after about 6 s and 99 after about 45 s.
     */
    fun refreshProgress(jobStepAction: JobStepAction) {
        curDelayJob = CoroutineScope(Dispatchers.Main).launch {
            delay(1000L)
            if (progress < 60) {
                progress += 10
            } else if (progress < 99) {
                progress += 1
            }
            // Rescheduling happens before reporting, which makes curDelayJob point at the next
            // tick while the current one reports.
            refreshProgress(jobStepAction)
            jobStepAction.reportAll(progress)
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return device == null
    }

    @Throws(JSONException::class)
    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        setDeviceFromActionOrStepOrRawKeyIfIsNil(jobStepAction)
        progress = 0f
    }
}
