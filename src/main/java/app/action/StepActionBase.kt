/*
 * Base class whose hooks all do nothing until a subclass overrides them: a start hook, the action
 * itself, and skipped, failed and succeeded hooks.
 */
package app.action

import app.result.Result
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress

open class StepActionBase {

    open fun getFullClassName(): String{
        return javaClass.name
    }

    open fun onActionStart(jobStepAction: JobStepAction) {

    }

    /**
     * The base version never calls completion or reportProgress, so no result is reported unless
     * an override does so.
     */
    open fun doAction(jobStepAction: JobStepAction,completion: (Result<String, Exception>) -> Unit,reportProgress: ((JobStepActionProgress) -> Unit)?) {

    }

    open fun onActionSkipped(jobStepAction: JobStepAction) {

    }

    open fun onActionFail(jobStepAction: JobStepAction) {

    }

    open fun onActionSuccess(jobStepAction: JobStepAction) {

    }
}
