/*
 * Implements a job step that waits a configured number of seconds while a device reboots,
 * reporting percentage progress and saving elapsed time in the job context. doAction marks the
 * job's device as rebooting and starts checkWaitTime. checkWaitTime reschedules itself at a fixed
 * interval until the expected time is reached, then completes the step and clears the rebooting
 * mark. The load methods restore expectWaitTime and any saved waitTime from the job or step
 * context, so a later load resumes from the stored elapsed time.
 */
package com.beltaro.service.device.actionPerformer.normalAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.common.library.job.utility.JobUtils
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import com.dravifen.CiscoLogger as NativeLogger

import app.action.StepActionBase
import app.result.Result

class WaitPerformer : StepActionBase(), JobStepActionContextable {
    
    var expectWaitTime: Long? = null
    /**
     * Elapsed seconds, advanced in steps of progressRefreshInterval and saved to the job context
     * after every step.
     */
    var waitTime:Long = 0
    private val progressRefreshInterval = 10L

    /**
     * Each pass waits 10 s, adds 10 to waitTime and stores it. With expectWaitTime 35 it reports
     * about 28.6%, 57.1% and 85.7%, then completes at 40 s, so completion can overshoot by up to
     * one interval.
     */
    private fun checkWaitTime(jobContext: JobContext,expectWaitTime :Long, jobStepAction: JobStepAction, completion: (Result<String,Exception>) -> Unit) {

        CoroutineScope(Dispatchers.Main).launch {
            delay(progressRefreshInterval * 1000)
            waitTime += progressRefreshInterval
            val waitKeyTime = ContextKey.combineActionKey(jobStepAction.name, ContextKey.waitTime)
            jobContext.add(waitTime.toString(), waitKeyTime)
            NativeLogger.logCore.logVerbose(WaitPerformer::class.java.simpleName, "WaitPerformer onTick waitTime = $waitTime")
            if (waitTime >= expectWaitTime) {
                NativeLogger.logCore.logVerbose(WaitPerformer::class.java.simpleName, "WaitPerformer time is out")
                jobStepAction.reportAllCompleted()
                completion(Result.success("OK"))
                // The rebooting mark is cleared only after the completion callback has run.
                markEndDeviceRebooting(jobStepAction)
            } else {
                jobStepAction.reportAll(waitTime * 100f / expectWaitTime)
                checkWaitTime(jobContext,expectWaitTime, jobStepAction, completion)
            }
            
        }
    }

    private fun markEndDeviceRebooting(jobStepAction: JobStepAction) {
        val job = jobStepAction.jobStep?.get()?.job?.get()
        
        if (job != null) {
            JobUtils.markEndDeviceRebooting(job)
        }
    }

    override fun doAction(jobStepAction: JobStepAction, completion: (Result<String,Exception>) -> Unit, reportProgress: ((JobStepActionProgress) -> Unit)?) {
        NativeLogger.logCore.logVerbose(WaitPerformer::class.java.simpleName,"WaitPerformer doAction ${jobStepAction.name}")
        
        try {
            prepareDoActionWithStep(jobStepAction)
        } catch (e: Exception) {
            completion(Result.failure(e))
            return
        }
        
        val job = jobStepAction.jobStep?.get()?.job?.get()
        
        // At first, need to mark device is rebooting
        if (job != null) {
            JobUtils.markStartDeviceRebooting(job)
            checkWaitTime(job.context,expectWaitTime!!, jobStepAction, completion)
        } else {
            // Without a job there is no context to store elapsed time in, so the step fails
            // immediately.
            completion(Result.failure(JobError.JobContextNotFound.exception))
        }
    }

    override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
        val jobContext = getJobContextFrom(jobStepAction)?: return
        val waitKeyTime = ContextKey.combineActionKey(jobStepAction.name, ContextKey.waitTime)
        val expectedWaitTimeKey = ContextKey.combineActionKey(jobStepAction.name, ContextKey.expectedWaitTime)
        // Missing keys leave the current fields unchanged rather than resetting them.
        val waitTimeFromContext = jobContext.getLong(waitKeyTime)
        waitTimeFromContext?.let {
            waitTime = it
        }

        val expectedWaitFromContext = jobContext.getLong(expectedWaitTimeKey)
        expectedWaitFromContext?.let {
            expectWaitTime = it
        }
    }

    override fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {
        val stepContext = getJobStepContextFrom(jobStepAction)?: return
        // Unlike the job context keys, this step context key is not prefixed with the action name.
        stepContext.getLong(ContextKey.expectedWaitTime)?.let {
            expectWaitTime = it
        }
    }

    override fun isOneOfNeededInfoEmpty(): Boolean {
        return expectWaitTime == null
    }
}
