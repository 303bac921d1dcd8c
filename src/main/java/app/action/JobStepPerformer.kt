/*
 * Runs the actions of one job step, either one after another or all at once, and reports a single
 * result through the completion callback given to execute. execute stores that callback and picks
 * the path from the step's actionMode. Each action result, success or failure, passes through
 * checkStepFinished, which advances the shared actionIndex counter and calls finishStep once the
 * counter reaches the action count. finishStep writes the step status, may mark the parent job
 * complete, saves the step and invokes the callback. stepRef must be set before execute, and reset
 * is needed before running the same performer again.
 */
package app.action

import app.result.Result
import com.beltaro.common.library.job.model.Job
import com.beltaro.common.library.job.model.JobStatus
import com.beltaro.common.library.job.model.JobStep
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionMode
import com.beltaro.common.library.job.model.JobStepStatus
import com.dravifen.CiscoLogger
import java.lang.ref.WeakReference

open class JobStepPerformer() {

    /**
     * Held weakly, so a collected step makes getActions and isStepSuccess behave as if there were
     * no step or actions.
     */
    var stepRef: WeakReference<JobStep>? = null
    /**
     * In serial mode this is the position of the next action to run; in concurrent mode it counts
     * finished actions. It only advances in checkStepFinished.
     */
    private var actionIndex = 0
    /**
     * Checked only before starting work, so stop does not cancel an action already running, and
     * its result is still counted.
     */
    private var stopped = false
    /**
     * Kept so that action callbacks arriving later can still reach finishStep.
     */
    private var completion: ((Result<String, Exception>) -> Unit)? = null


    /**
     * Returns the name of this performer's class.
     *
     * @return the currently executing JobStepPerformer name
     */
    open fun getClassName(): String {
        return this::class.java.name
    }

    /**
     * Prepare hook; does nothing by default, subclasses may override it.
     */
    open fun onPrepare() {

    }

    /**
     * Cleanup hook; does nothing by default, subclasses may override it.
     */
    open fun onCleanup() {

    }

    /**
     * Resets the performer
     */
    open fun reset() {
        // Only the counter is cleared; stopped and the stored completion stay as they are.
        actionIndex = 0
    }

    /**
     * Stops the performer
     */
    open fun stop() {
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} stopped true")
        stopped = true
    }

    /**
     * Executes the step
     *
     * @param completion Callback to notify of completion
     */
    open fun execute(completion: (Result<String, Exception>) -> Unit) {
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} start to execute");
        this.completion = completion
        // If the step is gone or the mode is neither value, no action runs and the completion is
        // never invoked.
        when (stepRef?.get()?.actionMode) {
            JobStepActionMode.SERIAL -> doNextAction()
            JobStepActionMode.CONCURRENT -> doActions()
            else -> {}
        }
    }

    /**
     * Performs all actions concurrently
     */
    fun doActions() {
        if (stopped) {
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name}  doActions stopped");
            return
        }

        // Empty or missing action lists finish at once with "OK". The step status still comes from
        // isStepSuccess.
        if (getActions().isNullOrEmpty()) {
            finishStep(Result.factory.success("OK"))
            return
        }

        // Every action is started in list order without waiting. An action that completes
        // synchronously is counted while this loop is still running.
        getActions()?.forEach { action ->
            doConcurrentAction(action)
        }
    }

    /**
     * Check all actions completed
     * @param result Result
     * @return true if all action completed, false otherwise
     */
    private fun checkStepFinished(result: Result<String, Exception>): Boolean {
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} checkStepFinished actionIndex ${actionIndex} total: ${getActions()?.size}");
        // Elvis binds tighter than >=, so this reads ++actionIndex >= (size ?: 0). With 3 actions
        // the counter goes 1, 2, 3, and only the third call finishes. If the step is gone, the
        // first call finishes.
        val isFinished = ++actionIndex >= getActions()?.size ?: 0
        if (isFinished)
          finishStep(result)

        return isFinished
    }

    /**
     * Completes this performer.
     * @param result [Result]
     */
    private fun finishStep(result: Result<String, Exception>) {
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} finishStep");

        // The status comes from the step's own isSuccess, not from the result passed in. With no
        // step, only the callback runs.
        stepRef?.get()?.let { step ->
            when (isStepSuccess()) {
                true -> step.status = JobStepStatus.COMPLETED_SUCCESSFULLY
                false -> step.status = JobStepStatus.COMPLETED_WITH_ERROR
            }

            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${step.name} job step set to ${step.status}");
            // Set parent job status to COMPLETED_SUCCESSFULLY if all its steps succeeded
            step.job?.get()?.let { job: Job ->
                if (job.isJobAllStepSuccess) {
                    job.status = JobStatus.COMPLETED_SUCCESSFULLY
                    CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${job.name} job set to COMPLETED_SUCCESSFULLY while isJobAllStepSuccess");
                }
            }

            step.save()
        }

        // Receives the result of whichever action triggered the finish, not a combined result.
        completion?.invoke(result)
    }

    /**
     * Executes the step action
     *
     * @param action [JobStepAction]
     * @param completion Callback to notify of completion
     */
    fun performAction(action: JobStepAction, completion: (Result<String, Exception>) -> Unit) {
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} Start doing Action:${action.name}")

        // Directly execute closure if success
        if (action.isSuccess) {
            completion(Result.factory.success("Default Success"))
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} Action ${action.name} is already successful, bypass it")
            return;
        }

        if (action.isSkipped) {
            completion(Result.factory.success("Skipped Success"))
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} Action ${action.name} is already skipped, bypass it")
            return;
        }

        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] start action.execute ${stepRef?.get()?.name} Action ${action.name}");
        // The action's own result is forwarded unchanged to the caller's callback.
        action.execute { result ->
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] Completed ${stepRef?.get()?.name} Action ${action.name}");
            completion(result)
        }
    }

    /**
     * Performs concurrent action
     */
    private fun doConcurrentAction(action: JobStepAction ) {
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] doConcurrentAction ${stepRef?.get()?.name}  ${action.name}");
        performAction(action) { result ->
            handleConcurrentActionResult(result)
        }
    }

    /**
     * Performs next unfinished action
     */
    private fun doNextAction() {
        if (stopped) {
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} doNextAction stopped");
            return
        }

        val count = getActions()?.size ?: 0
        // getOrNull avoids an exception when actionIndex is already past the end.
        val action = getActions()?.getOrNull(actionIndex)

        // This else branch is reached for an empty list, or when execute runs again without reset
        // after all actions were counted. Normally the last action finishes the step in
        // checkStepFinished instead.
        if (actionIndex < count) {
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} start...");
            action?.let { doSerialAction(action) }
        } else {
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} finish step ok");
            finishStep(Result.factory.success("OK"))
        }
    }

    /**
     * Performs serial action
     * @param action [JobStepAction]
     */
    private fun doSerialAction(action: JobStepAction ) {
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] doSerialAction ${stepRef?.get()?.name}  ${action.name}");
        performAction(action) { result ->
            CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] doSerialAction [${stepRef?.get()?.job?.get()?.name}] Step:${stepRef?.get()?.name} Action:${action.name} completed");
            handleSerialActionResult(result)
        }
    }

    /**
     * Checks whether the step is successful
     * @return true if the step is successful, false otherwise
     */
    private fun isStepSuccess(): Boolean {
        // A missing step counts as failed.
        return stepRef?.get()?.isSuccess ?: false
    }

    private fun getActions(): MutableList<JobStepAction>? {
        return stepRef?.get()?.actions
    }

    private fun handleConcurrentActionResult(result: Result<String, Exception>)
    {
        val isStepFinished = checkStepFinished(result)
        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "handleConcurrentActionResult ${stepRef?.get()?.name} all actions isFinished:${isStepFinished}");
    }

    private fun handleSerialActionResult(result: Result<String, Exception>) {
        // The counter advances before the result is inspected, so failures count as completions.
        // On the last action this call has already finished the step.
        val isStepFinished = checkStepFinished(result)

        CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} handleSerialActionResult job step all actions isFinished:${isStepFinished}");

        when (result) {
            is Result.Success -> {
                val success = result.successValue
                CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} handleSerialActionResult success $success");

                if (!isStepFinished) {
                    CiscoLogger.logCore.logInfo(JobStepPerformer::class.java.simpleName, "[JobStepPerformer] ${stepRef?.get()?.name} handleSerialActionResult isNot finished, do next action");
                    // doNextAction picks up the action at the index just advanced by
                    // checkStepFinished.
                    doNextAction()
                }
            }
            is Result.Failure -> {
                // A null localizedMessage is concatenated as the text "null".
                val error = "error:" +result.failureError.localizedMessage
                CiscoLogger.logCore.logWarning(JobStepPerformer::class.java.simpleName, error);
                // A failure on an action other than the last ends the step early, and later
                // actions are not run. On the last action, checkStepFinished already called
                // finishStep, so this guard keeps the completion from running twice.
                if (!isStepFinished) {
                    finishStep(result)
                }
            }
        }
    }

}
