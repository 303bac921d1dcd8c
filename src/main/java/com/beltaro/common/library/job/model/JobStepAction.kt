/*
 * Models one action inside a job step: Builder sets its name, index, weight, retry budget and
 * performer, and execute hands control to the performer's doAction. The result callback of
 * doAction either retries or calls notify, which records the final status and error, and then
 * passes a Result to the caller. Progress is kept per device in a JobStepActionProgress created on
 * first access, and reportProgress pushes it to the job's scheduler state. The owning step and job
 * are held through weak references, so reporting, failing the job and saving are skipped once
 * either is gone.
 */
package com.beltaro.common.library.job.model

import app.action.StepActionBase
import com.beltaro.common.library.job.JobManager
import com.beltaro.common.library.job.exception.JobException
import com.beltaro.common.library.job.exception.toJobException
import com.beltaro.common.library.job.utility.JobUtils
import com.beltaro.common.utility.json.GsonUtils
import com.google.gson.annotations.Expose
import com.dravifen.CiscoLogger
import app.result.Result
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The constructor is private, so outside this class an instance comes only from Builder.
 */
class JobStepAction private constructor() {
    companion object {
        /**
         * Full value that reportAllCompleted writes into every device entry.
         */
        const val maxProgressValue = 100F
    }

    private var _performer: StepActionBase? = null

    @Expose
    private var _progress: JobStepActionProgress? = null

    /**
     * When this is null or cleared, initProgress creates no device entries, and reportProgress and
     * notify skip the scheduler and the save.
     */
    var jobStep: WeakReference<JobStep>? = null

    /**
     * Always a JobException (see notify), so a job read back from storage keeps its code and name.
     */
    @Expose
    var error: JobException? = null

    /**
     * Performer of this action, resolved by reflection from its class name when not set yet
     */
    var performer: StepActionBase?
        get() {
            // Returning the cached instance means reflection runs only until one lookup succeeds.
            if (_performer != null) return _performer

            val cls = performerClassName
            // An empty class name means no performer was ever set, so execute will find none.
            if (cls.isEmpty()) return null

            (JobUtils.reflectToObject(cls) as? StepActionBase)?.let {
                _performer = it
                return it
            }
            return null
        }
        set(newValue) {
            _performer = newValue
            // Storing the class name lets a performer be rebuilt by reflection after the job is
            // read back from storage.
            performerClassName = newValue?.getFullClassName().toString()
        }

    // Exposable
    @Expose
    var remainingRetryCount: Int = 0
    @Expose
    var name: String = ""
    @Expose
    var index: Int = 1
    @Expose
    var weight: Int = 1
    /**
     * A random suffix makes each instance distinct; the value also becomes the progress actionId
     * and uniqueKey.
     */
    @Expose
    var id: String = "JobStepAction_" + UUID.randomUUID().toString()
        get() = field
    @Expose
    var performerClassName: String = ""
    /**
     * Kept as a raw string; the status getter maps it back and falls back to IDLE for any unknown
     * value.
     */
    @Expose
    var statusValue: String = JobStepActionStatus.IDLE.rawValue

    var status: JobStepActionStatus
        get() = JobStepActionStatus(statusValue) ?: JobStepActionStatus.IDLE
        set(newValue) {
            statusValue = newValue.rawValue
            CiscoLogger.logDebug(
                JobStepAction::class.java.simpleName,
                "[Job Step Action]$name set status to $statusValue"
            )
        }

    /**
     * Progress of this action, initialized on first access
     */
    var progress: JobStepActionProgress?
        get() {
            // Reading progress never yields a fresh null, because the first read creates it
            // through initProgress.
            if (_progress == null) initProgress()
            return _progress
        }
        set(newValue) {
            _progress = newValue
        }

    val uniqueKey: String get() = id

    /**
     * report the current progress
     */
    private fun reportProgress() {
        CiscoLogger.logDebug(
            JobStepAction::class.java.simpleName,
            "[Job Step Action] $name reportProgress ${GsonUtils.gson(
                prettyPrint = true,
                serializeNulls = true,
                excludeWithoutExpose = true
            ).toJson(this)}"
        )
        // The report reaches the scheduler only while the step, its job and the JobManager
        // instance all exist.
        jobStep?.get()?.job?.get()?.let { job ->
            JobManager.instance?.getSchedulerState(job)?.onJobStepActionProgress(this)
        }

    }
    /**
     * Builds a JobStepAction.
     */
    class Builder {
        /**
         * build returns this same object, so calling a setter after build still changes the built
         * action.
         */
        private val jobStepAction = JobStepAction()

        /**
         * Add this JobStep's action's index
         */
        fun index(index: Int): Builder {
            jobStepAction.index = index
            return this
        }

        /**
         * Add this JobStep's action's name
         */
        fun name(name: String): Builder {
            jobStepAction.name = name
            return this
        }

        /**
         * Add a class to deal with this action
         */
        fun performer(performer: StepActionBase): Builder {
            jobStepAction.performer = performer
            return this
        }

        /**
         * Add this JobStep's action's retry count
         */
        fun retryCount(retryCount: Int): Builder {
            jobStepAction.remainingRetryCount = retryCount
            return this
        }

        /**
         * Add this JobStep's action's weight
         */
        fun weight(weight: Int): Builder {
            jobStepAction.weight = weight
            return this
        }

        /**
         * Build the JobStepAction
         */
        fun build(): JobStepAction {
            return jobStepAction
        }
    }

    /**
     * Execute the JobStepAction. It needs a performer.
     */
    fun execute(
        completion: (Result<String, Exception>) -> Unit
    ) {
        // The status is set before the performer check, so with no performer the action stays
        // IN_PROGRESS and completion is not called.
        status = JobStepActionStatus.IN_PROGRESS
        performer?.let { action ->
            // make sure to report the progress right away when JobStep is in-progress but
            // no action's progress has been reported yet
            reportProgress()

            CiscoLogger.logDebug(
                JobStepAction::class.java.simpleName,
                "[Job Step Action] start to execute action: $name"
            )

            // doAction gets this action, a result callback, and a callback the performer invokes
            // to push progress.
            action.doAction(this, { result ->
                when (result) {
                    is Result.Success -> {
                        CiscoLogger.logDebug(
                            JobStepAction::class.java.simpleName,
                            "[Job Step Action] execute $name success: ${result.successValue}"
                        )
                        // Action completes successfully
                        notify(null)
                        completion(Result.success("Action Success"))
                    }
                    is Result.Failure -> {
                        CiscoLogger.logDebug(
                            JobStepAction::class.java.simpleName,
                            "[Job Step Action] execute $name failed: ${result.failureError.localizedMessage}"
                        )

                        // With retryCount(2): the first failure drops the count to 1 and runs
                        // again, the second drops it to 0, and the third failure calls notify;
                        // earlier failures record no error.
                        if (remainingRetryCount > 0) {
                            CiscoLogger.logDebug(
                                JobStepAction::class.java.simpleName,
                                "[Job Step Action] $name retry..."
                            )
                            // retry re-enters execute with the same completion, so the status and
                            // the first progress report are set again for the new attempt.
                            retry(completion)
                        } else {
                            notify(result.failureError)
                            completion(
                                Result.failure(result.failureError)
                            )
                        }
                    }
                }
            }, {
                // Interface used to report the progress
                reportProgress()
            })
        }
    }

    /**
     * Idempotent; a progress object that already exists is kept, so its device entries are not
     * rebuilt.
     */
    fun initProgress() {
        if (_progress != null) {
            return
        }

        _progress = JobStepActionProgress().apply {
            actionId = id
            // Without a reachable step the device list stays empty, which makes the averaged
            // progress 0.
            jobStep?.get()?.let {
                deviceProgress = it.buildInitDeviceProgress()
            }
        }
    }

    val isFailed: Boolean get() {
        return status == JobStepActionStatus.COMPLETED_WITH_ERROR
    }

    val isSkipped: Boolean get() {
        return status == JobStepActionStatus.SKIPPED_WITH_ERROR
    }

    val isSuccess: Boolean get() {
        return status == JobStepActionStatus.COMPLETED_SUCCESSFULLY
    }

    /**
     * mark the action as completed, with or without error
     */
    fun notify(error: Exception?) {
        // Success clears any error left from an earlier call, so error and status always match
        // after notify.
        status = if (error != null) {
            this.error = error.toJobException()
            JobStepActionStatus.COMPLETED_WITH_ERROR
        } else {
            this.error = null
            JobStepActionStatus.COMPLETED_SUCCESSFULLY
        }

        CiscoLogger.logDebug(
            JobStepAction::class.java.simpleName,
            "[Job Step Action] $name completed with error: ${error?.localizedMessage} $status"
        )

        // The step and job are resolved once for the failure branch; the job is saved afterwards
        // whatever the outcome, if it is still reachable.
        val step = jobStep?.get()
        val job = step?.job?.get()

        // Only a failure in a SERIAL step fails the step and the whole job at once and tells the
        // scheduler directly; a concurrent or successful action leaves that to the caller of
        // completion.
        if (step != null && job != null &&
            step.actionMode == JobStepActionMode.SERIAL &&
            status == JobStepActionStatus.COMPLETED_WITH_ERROR) {
            step.status = JobStepStatus.COMPLETED_WITH_ERROR
            job.status = JobStatus.COMPLETED_WITH_ERROR
            CiscoLogger.logDebug(
                JobStepAction::class.java.simpleName,
                "[Job Step Action] $name job step ${step.name} set to completedWithError"
            )
            // report the progress to the JobManager
            reportProgress()
            // it will notify the JobManager directly since job step has failed.
            JobManager.instance?.getSchedulerState(job)?.onJobStepActionCompleted(this)
        }
        // save the job
        jobStep?.get()?.job?.get()?.save()
    }
    /**
     * report all the devices to a specified value
     */
    fun reportAll(currentProgress: Float) {
        CiscoLogger.logDebug(
            JobStepAction::class.java.simpleName,
            "[Job Step Action] $name reportAll to $currentProgress"
        )
        // Every existing device entry is overwritten; with no entries only the report is sent.
        progress?.deviceProgress?.forEach {
            it.progress = currentProgress
        }

        // report the progress to the JobManager
        reportProgress()
    }

    /**
     * report all the devices as completed
     */
    fun reportAllCompleted() {
        CiscoLogger.logDebug(
            JobStepAction::class.java.simpleName,
            "[Job Step Action] $name reportAllCompleted 100"
        )
        // Sets every device to 100, so the averaged progress becomes 100.
        reportAll(maxProgressValue)
    }

    /**
     * Retry a previous execution
     */
    fun retry(completion: (Result<String, Exception>) -> Unit) {
        // The guard keeps the count from going below zero when retry is called directly at 0;
        // execution still runs once more.
        if (remainingRetryCount > 0) remainingRetryCount -= 1

        CiscoLogger.logDebug(
            JobStepAction::class.java.simpleName,
            "[Job Step Action]$name retry"
        )

        execute(completion)
    }
}
