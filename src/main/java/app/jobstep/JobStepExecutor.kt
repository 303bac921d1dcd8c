/*
 * Runs one job step through its performer and reports the outcome to the job's scheduler state.
 * execute finishes at once for a step already marked success or skipped. Otherwise it marks the
 * step in progress, saves it, gives the performer a weak reference to the step, prepares it and
 * runs it, and the performer's callback leads to notifyCompleted. notifyCompleted sets the final
 * status, cleans up the performer and passes the step to the job executor found through
 * JobManager. stop only forwards to the performer.
 */
package app.jobstep

import app.result.Result
import com.beltaro.common.library.job.JobManager
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepStatus
import com.dravifen.CiscoLogger
import java.lang.ref.WeakReference

class JobStepExecutor(jobStep: JobStep) {

    /**
     * Every method reads and changes this same JobStep for the executor's whole life.
     */
    private var step: JobStep = jobStep

    // Marks the step as completed and reports it to the executor of its job.
    private fun notifyCompleted(error: Exception?) {
        CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Step:${step.name} notify with error ${error?.localizedMessage}")

        // The error is only logged; the final status depends solely on isSuccessOrSkipped, not
        // on whether an error was passed.
        if(step.isSuccessOrSkipped) {
            step.status = JobStepStatus.COMPLETED_SUCCESSFULLY
        }else{
            step.status = JobStepStatus.COMPLETED_WITH_ERROR
        }

        CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Step:${step.name} notify step set status to ${step.status}")

        // Cleanup runs after the final status is set, on success and on error alike; a null
        // performer is skipped.
        step.performer?.onCleanup()

        // The job is held weakly and may be gone; then the completion is only logged and no job
        // executor is told of it.
        val task = step.job?.get()
        if(task != null) {
            CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Job: ${task.name} Step:${step.name} onJobStepCompleted")
            val jobExecutor = JobManager.instance?.getSchedulerState(task)
            CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Job: ${task.name} Step:${step.name} getJobExecutor ${jobExecutor?.job?.name}")
            jobExecutor?.onJobStepCompleted(step)
        } else {
            CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Job is null with some errors Step:${step.name} onJobStepCompleted")
        }
    }

    fun execute(){
        val job = step.job?.get()
        CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] [${job?.name}] Step:${step.name} start to execute")
        // A step already successful or skipped is not run again; it goes straight to completion
        // with no error.
        if(step.isSuccessOrSkipped) {
            notifyCompleted(null)
        }else{
            step.status = JobStepStatus.IN_PROGRESS
            CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Step:${step.name} status to inProgress")
            // The in-progress status is saved before the performer is prepared or started.
            step.save()

            val performer = this.step.performer
            performer?.stepRef = WeakReference(this.step)
            // If the step has no performer, nothing runs and notifyCompleted is never reached, so
            // the step stays IN_PROGRESS.
            performer?.onPrepare()

            // Both outcomes of the callback end in notifyCompleted, so success and failure report
            // completion the same way.
            performer?.execute { result ->
                when (result) {
                    is Result.Success -> {
                        CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Step:${step.name} success ${result.successValue}")
                        notifyCompleted(null)
                    }
                    is Result.Failure -> {
                        CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[JobStepExecutor] Step:${step.name} failed with error ${result.failureError.localizedMessage}")
                        notifyCompleted(result.failureError)
                    }
                }
            }
        }
    }

    fun stop(){
        // The job name is read only for the log line; stop changes no status itself.
        val name = step?.job?.get()?.name
        CiscoLogger.logDebug(JobStepExecutor::class.java.simpleName, "[${name}] Job Step: ${step.name} stop")
        step.performer?.stop()
    }
}
