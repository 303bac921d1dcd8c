/*
 * Defines how a step action gathers its inputs before it runs. Implementers report whether
 * anything is missing through isOneOfNeededInfoEmpty, and fill their own fields by overriding the
 * two loaders. prepareDoActionWithStep logs both contexts, then tries the step context. Only if
 * inputs are still incomplete does it try the job context, and it throws JobContextNotFound when
 * inputs are missing after both. The default loaders do nothing, so an implementer that overrides
 * neither fails whenever its check reports missing info.
 */
package com.beltaro.service.device.actionPerformer

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.exception.JobException
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobContext
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepContext
import com.dravifen.CiscoLogger as AppLogger
import org.json.JSONException
import org.json.JSONObject

interface JobStepActionContextable {
  @Throws(JSONException::class)
  fun loadInputFromJobContext(jobStepAction: JobStepAction) {}
  fun loadInputFromJobStepContext(jobStepAction: JobStepAction) {}
  fun getContextKey(key: ContextKey): String {
    return key.key
  }

  fun getJobContextFrom(jobStepAction: JobStepAction): JobContext? {
    return jobStepAction.jobStep?.get()?.job?.get()?.context
  }

  fun getJobStepContextFrom(jobStepAction: JobStepAction): JobStepContext? {
    return jobStepAction.jobStep?.get()?.context
  }

  fun isOneOfNeededInfoEmpty(): Boolean

  @Throws(JobException::class, JSONException::class)
  fun prepareDoActionWithStep(jobStepAction: JobStepAction) {
    // get info from job
    val jobContext = getJobContextFrom(jobStepAction)
    val jobStepContext = getJobStepContextFrom(jobStepAction)
    // The job context is logged only when it can be reached; the step context is logged even when
    // null, in which case it prints "null".
    if (jobContext != null) {
      AppLogger.logCore.logDebug(
        JobStepActionContextable::class.java.simpleName, "current action ${jobStepAction.name} job context is ${
          JSONObject(jobContext.data).toString()
        }"
      )
    }
    AppLogger.logCore.logDebug(
      JobStepActionContextable::class.java.simpleName, "current action ${jobStepAction.name} step context is ${
        jobStepContext?.data.toString()
      }"
    )

    // The step context is read before the job context, so when a loader fills only empty fields,
    // values from the step context are kept.
    if (isOneOfNeededInfoEmpty()) {
      // load from stepContext
      loadInputFromJobStepContext(jobStepAction)

      if (isOneOfNeededInfoEmpty()) {
        // load from jobContext
        loadInputFromJobContext(jobStepAction)

        if (isOneOfNeededInfoEmpty()) {
          AppLogger.logCore.logError(
            JobStepActionContextable::class.java.simpleName,
            "current action ${jobStepAction.name}'s one of needed info is empty"
          )
          // A JSONException from a loader propagates as it is; only inputs still incomplete after
          // both loaders turn into JobContextNotFound.
          throw JobError.JobContextNotFound.exception
        }
      }
    }
  }
}
