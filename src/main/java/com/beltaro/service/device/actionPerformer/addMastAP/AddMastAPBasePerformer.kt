/*
 * Base for actions that need a site id before running. doAction stores the action, then fills
 * siteId and ipAddress from the job context through prepareDoActionWithStep, reporting any
 * exception as a failure through completion. It then either skips the work and reports success, or
 * hands off to the subclass through doActionAfterPreparation.
 */
package com.beltaro.service.device.actionPerformer.addMastAP

import app.action.StepActionBase
import app.result.Result
import app.wifi2.WifiConnector
import device.serial.ContentRules
import com.beltaro.common.library.job.model.ContextKey
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.common.library.job.model.JobStepActionProgress
import com.beltaro.service.device.actionPerformer.JobStepActionContextable
import site.SiteRepository

abstract class AddMastAPBasePerformer : StepActionBase(), JobStepActionContextable {
  val setupSSIDName = ContentRules.settings.setupSsidName()
  val localService by lazy {
    SiteRepository()
  }
  var ipAddress: String? = null
  var siteId: String? = null
  lateinit var jobStepAction: JobStepAction
  open fun isNeedCheckManagerSSID(): Boolean = false

  /**
   * Any SSID other than the setup SSID name counts as initialised.
   */
  private fun hasAPInitialed(): Boolean {
    return WifiConnector.getCurrentSsid() != setupSSIDName
  }

  /**
   * Only siteId is required; ipAddress may still be null after preparation.
   */
  override fun isOneOfNeededInfoEmpty(): Boolean {
    return siteId == null
  }

  abstract fun doActionAfterPreparation(
    jobStepAction: JobStepAction, completion: (Result<String, Exception>) -> Unit
  )

  /**
   * Each field is filled only while it is null, so values set earlier are kept.
   */
  override fun loadInputFromJobContext(jobStepAction: JobStepAction) {
    val jobContext = getJobContextFrom(jobStepAction) ?: return
    if (siteId == null) {
      val siteIdValue = jobContext.getRaw(ContextKey.siteId)
      if (siteIdValue != null) {
        siteId = siteIdValue
      }
    }
    if (ipAddress == null) {
      val ipAddressValue = jobContext.getRaw(ContextKey.ipAddress)
      if (ipAddressValue != null) {
        ipAddress = ipAddressValue
      }
    }
  }

  override fun doAction(
    jobStepAction: JobStepAction,
    completion: (Result<String, Exception>) -> Unit,
    reportProgress: ((JobStepActionProgress) -> Unit)?
  ) {
    super.doAction(jobStepAction, completion, reportProgress)
    // Stored for finishCurrentAction; since the field is lateinit, calling finishCurrentAction
    // before doAction throws.
    this.jobStepAction = jobStepAction

    try {
      prepareDoActionWithStep(jobStepAction)
    } catch (exception: Exception) {
      completion(Result.factory.failure(exception))
      return
    }

    // Skipping needs both an override that opts in and a device no longer on the setup SSID;
    // isNeedCheckManagerSSID defaults to false, so by default the subclass runs.
    if (isNeedCheckManagerSSID() && hasAPInitialed()) {
      // jump over current action
      finishCurrentAction(completion)
    } else {
      doActionAfterPreparation(jobStepAction, completion)
    }
  }

  /**
   * Marks the action as fully completed, then succeeds with the concrete class's simple name
   * followed by " success".
   */
  fun finishCurrentAction(completion: (Result<String, Exception>) -> Unit) {
    jobStepAction.reportAllCompleted()
    completion(Result.factory.success("${this::class.java.simpleName} success"))
  }
}
