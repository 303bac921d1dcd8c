/*
 * Runs one Job's steps on a four-thread scheduled pool, where each step gets its own
 * JobStepExecutor. start() sets up and saves the job. It then either schedules every step at once
 * (CONCURRENT mode) or takes the first step from a queue of steps not yet completed successfully
 * (SERIAL mode). Step and action results come back through the public on… callbacks, which save
 * the job and, in SERIAL mode, start the next queued step or stop the chain on failure. stop()
 * empties the executor map and the queue before shutting the pool down.
 */
package app.jobstep

import com.beltaro.common.library.job.JobManager
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.library.job.model.JobMode
import com.beltaro.common.library.job.model.JobStatus
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionMode
import com.beltaro.common.library.job.model.JobStepStatus
import com.beltaro.common.library.job.utility.JobUtils
import com.dravifen.CiscoLogger as AppLogger
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class JobExecutor(val job: Job) {

    companion object

    /**
     * Running step executors, keyed by step uniqueKey. Scheduler threads write to this map and
     * stop() reads it, so every access synchronizes on the map. A second executor for the same key
     * replaces the first.
     */
    private val executors = HashMap<String, JobStepExecutor>()

    /**
     * Four threads, so a CONCURRENT job with more than four steps waits for free threads. Once
     * stop() has called shutdown, any further execute call is rejected by the pool.
     */
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(4)

    /**
     * Queue used only in SERIAL mode, in job.steps order. Only runNextStep takes from it, always
     * from the front.
     */
    private val pendingSteps = ArrayList<JobStep>()

    /**
     * Example: steps A (completed successfully), B (failed), C (not run) give the queue [B, C], so
     * a restart resumes at B.
     */
    init {
        job.steps.filter { it.status != JobStepStatus.COMPLETED_SUCCESSFULLY }.forEach {
            pendingSteps.add(it)
        }
    }

    /**
     * Only SERIAL mode reacts here; in CONCURRENT mode start() has already scheduled every step.
     */
    private fun handleStepCompleted(jobStep: JobStep) {
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] JobExecutor onJobStepCompleted")

        if (job.mode == JobMode.SERIAL) {
            if (jobStep.isSuccessOrSkipped) {
                this.runNextStep()
            } else {
                AppLogger.logCore.logDebug(this::class.java.simpleName, "[${job.name}] ${jobStep.name} Not Succeed, Stopped.")
                job.status = JobStatus.COMPLETED_WITH_ERROR
                job.save()

                // A CONCURRENT-action step's failed action is reported here, because
                // onJobStepActionCompleted reports failures only for SERIAL action mode steps.
                if (jobStep.actionMode == JobStepActionMode.CONCURRENT) {
                    jobStep.failedAction?.let {
                        reportProgress(it)
                    }
                }
            }
        }
    }

    private fun runNextStep() {
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "${job.name} doNextStepOperation")
        // Taking the step under the lock stops two completion callbacks on different threads from
        // both getting the same step. An empty queue yields null, and nothing is scheduled.
        val jobStep = synchronized(pendingSteps) { if (pendingSteps.isNotEmpty()) pendingSteps.removeAt(0) else null }
        if (jobStep != null) {
            AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "${job.name} doNextStepOperation" + jobStep.name + " starting...")
            // Removed before scheduling; the step itself runs later on a scheduler thread.
            scheduleStep(jobStep)
        }
    }

    private fun notifyJobStart() {
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] notifyJobStart")
    }

    private fun reportProgress(action: JobStepAction) {
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] reportProgress action ${action.name}")
        // Progress is recomputed before saving, so the stored progress includes this action.
        job.updateProgress()
        job.save()
    }

    private fun scheduleStep(jobStep: JobStep) {
        // The executor is built on a scheduler thread and put in the map before execute(), so
        // stop() can reach it while it runs.
        scheduler.execute {
            AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "runStep in Thread:${Thread.currentThread().name}")
            val executor = JobStepExecutor(jobStep)
            synchronized(executors) { executors[jobStep.uniqueKey] = executor }
            executor.execute()
        }
    }

    fun start() {
        // A job that already has a running step is left alone, so calling start() twice does not
        // run steps twice.
        if (job.runningStep != null) {
            AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "${job.name} is already in progress.")
            return
        }

        if (job.isUserJob) {
            JobUtils.markEndDeviceRebooting(job)
        }

        //if every step already succeeded, mark the job as completed successfully.
        if (job.isJobAllStepSuccess) {
            job.status = JobStatus.COMPLETED_SUCCESSFULLY
            job.markCompletedTime()
        }

        // A job already completed successfully keeps its status and progress; any other job is
        // reset to IN_PROGRESS with fresh progress.
        if (job.status != JobStatus.COMPLETED_SUCCESSFULLY) {
            job.initProgress()
            job.status = JobStatus.IN_PROGRESS
        }

        // Each step gets a weak back-reference, which does not keep the job alive by itself.
        job.steps.forEach {
            it.job = WeakReference(job)
        }
        job.save()
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "${job.name} is starting...")
        this.notifyJobStart()

        job.clearErrorsWhenRestored()?.let {
            this.reportProgress(it)
        }

        // A well-done job still registered with JobManager schedules nothing: non-user jobs are
        // cleared and user jobs are kept. If it is not registered, execution goes on to
        // scheduling.
        if (this.isWellDone() && JobManager.instance?.getJobByStoreKey(job.storeKey) != null) {
            if (job.isUserJob) {
                // do nothing
            } else {
                job.clear()
            }
            AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "${job.name} all steps finished and well done.")
            return
        }

        // In CONCURRENT mode every entry of job.steps is scheduled, including steps that already
        // succeeded; the pending queue is not used.
        if (job.mode == JobMode.CONCURRENT) {
            job.steps.forEach { step ->
                this.scheduleStep(step)
            }
        } else {
            this.runNextStep()
        }
    }

    fun isAllDone(): Boolean {
        return job.isJobAllDone
    }

    fun isWellDone(): Boolean {
        return job.isJobWellDone
    }

    fun onJobStepActionCompleted(action: JobStepAction) {
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] onJobStepActionCompleted Step:${action.jobStep?.get()?.name} Action:${action.name} ${action.statusValue}")
        // A failed action of a SERIAL action mode step also updates progress; every other action
        // only saves the job.
        if (action.isFailed && action.jobStep?.get()?.actionMode == JobStepActionMode.SERIAL) {
            this.reportProgress(action)
        } else {
            job.save()
        }
    }

    fun onJobStepActionProgress(action: JobStepAction) {
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "onJobStepActionProgress Job:${action.name} ${action.progress?.progress}")
        this.reportProgress(action)
    }

    fun onJobStepCompleted(jobStep: JobStep) {
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] JobExecutor onJobStepCompleted")
        // Runs first, so in SERIAL mode the next step is already scheduled before the final status
        // below is worked out.
        this.handleStepCompleted(jobStep)

        if (this.isAllDone()) {
            if (this.isWellDone()) {
                job.status = JobStatus.COMPLETED_SUCCESSFULLY
            } else {
                job.status = JobStatus.COMPLETED_WITH_ERROR
            }
            AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] isAllDone set status to : ${job.status.rawValue}")

            // Any failed step forces COMPLETED_WITH_ERROR, even when isWellDone reported success.
            job.steps.forEach {
                if (it.isFailed) {
                    job.status = JobStatus.COMPLETED_WITH_ERROR
                    AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] isAllDone set status to : completedWithError")
                }
            }

            job.save()
        }

        if (this.isWellDone()) {
            // A well-done job is cleared only while JobManager still holds it under its storeKey,
            // and never if it is a user job.
            if (JobManager.instance?.getJobByStoreKey(job.storeKey) != null) {
                if (!job.isUserJob) {
                    AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] isJobWellDone clear job")
                    job.clear()
                }
            }
        } else {
            if (jobStep.isFailed) {
                jobStep.failedAction?.let {
                    this.reportProgress(it)
                }
            }
            job.save()

            // A job that is finished but not well done is taken off the scheduler after its
            // failure has been reported and saved.
            if (this.isAllDone()) { //job is all done
                AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "[${job.name}] isAllDone removeJobFromScheduler")
                JobManager.instance?.removeJobFromScheduler(job)
            }
        }
    }

    /**
     * Stops registered step executors, empties the queue, so no further SERIAL step starts, and
     * shuts the step threads down.
     */
    fun stop() {
        // The executors are copied and the map cleared under the lock, and each is stopped after
        // the lock is released.
        val running = synchronized(executors) {
            val copy = executors.values.toList()
            executors.clear()
            copy
        }
        running.forEach {
            it.stop()
        }
        // With the queue emptied, later runNextStep calls find nothing, so no further SERIAL step
        // starts.
        synchronized(pendingSteps) { pendingSteps.clear() }
        // shutdown() accepts no new tasks but lets tasks already submitted run to the end.
        scheduler.shutdown()
        AppLogger.logCore.logDebug(JobExecutor::class.java.simpleName, "${job.name} stopped")
    }
}
