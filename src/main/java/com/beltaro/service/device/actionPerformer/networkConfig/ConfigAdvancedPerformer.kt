/*
 * Applies a site's advanced network settings to one device as an ordered chain of asynchronous
 * steps. Each builder returns null when its step does not apply, or a closure that makes one
 * DeviceServices call and reports through a completion callback. doActionAfterPreparation gathers
 * the non-null closures in a fixed order and passes them to configing, which starts each one only
 * after the previous one succeeded. The caller gets a single final result, and on success the job
 * step is marked completed first.
 */
package com.beltaro.service.device.actionPerformer.networkConfig

import com.beltaro.common.library.job.exception.JobError
import com.beltaro.common.library.job.model.JobStepAction
import com.beltaro.dal.deviceDriver.driver.model.DNS
import com.beltaro.features.site.model.SiteConfiguration
import com.beltaro.service.device.setDnsDomainName
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.setAllApRogueDetection
import com.dravifen.CiscoLogger as AppLogger
import app.result.Result

class ConfigAdvancedPerformer : NetworkConfigBasePerformer() {

  val deviceDataService = DeviceServices.instance

  companion object {
    /**
     * Returned as the success value both at the end of configing and from
     * doActionAfterPreparation.
     */
    const val successMessage = "ConfigAdvancedPerformer success"
  }

  /**
   * Returns null only when there is no device. A missing site config or DNS falls back to DNS(),
   * so this step is still queued.
   */
  private fun configDnsFunc(): (((Result<String, Exception>) -> Unit) -> Unit)? {
    device ?: run {
      return null
    }

    val dns = getDnsFrom(siteConfig)

    return { completion ->
      deviceDataService.setDeviceDns(device!!, dns, completion)
    }
  }

  private fun configDnsDomainNameFunc(): (((Result<String, Exception>) -> Unit) -> Unit)? {
    device ?: run {
      return null
    }
    // Only switches get a domain name step; other devices skip it without an error.
    if (!device!!.isSwitch) {
      return null
    }

    val dns = getDnsFrom(siteConfig)

    return { completion ->
      deviceDataService.setDnsDomainName(device!!, dns, completion)
    }
  }

  /**
   * For example, a null siteConfig or a null siteConfig.dns yields a default DNS() rather than
   * null.
   */
  private fun getDnsFrom(siteConfig: SiteConfiguration?): DNS = siteConfig?.dns ?: DNS()

  private fun configNtpsFunc(): (((Result<String, Exception>) -> Unit) -> Unit)? {
    val ntps = siteConfig?.ntps
    device ?: run {
      return null
    }
    // A null or empty NTP list drops this step instead of sending an empty list.
    if (ntps.isNullOrEmpty()) {
      return null
    }

    return { completion ->
      deviceDataService.setDeviceNtp(device!!, ntps.toList(), completion)
    }
  }

  private fun configTimezoneFunc(): (((Result<String, Exception>) -> Unit) -> Unit)? {
    val timezone = siteConfig?.timezone
    device ?: run {
      return null
    }
    if (timezone == null) {
      return null
    }

    return { completion ->
      deviceDataService.setDeviceTimezone(device!!, timezone, completion)
    }
  }

  private fun configAllApRogueInterfererDetectionFunc(): (((Result<String, Exception>) -> Unit) -> Unit)? {

    // Unlike the DNS steps, this step needs a site config, because the enable flag comes from it.
    if (device == null || siteConfig == null) {
      return null
    }
    if (!device!!.isAccessPoint) {
      return null
    }

    // The flag is read when the builder runs, and the closure uses that captured value.
    val enable = siteConfig!!.isRfMonitoringEnabled
    return { completion ->
      this.deviceDataService.setAllApRogueDetection(
          this.device!!,
          enable,
          completion
      )
    }
  }

  private fun saveRunningConfigFunc(): (((Result<String, Exception>) -> Unit) -> Unit)? {

    if (device == null) {
      return null
    }

    // Queued last, so it runs only after every earlier step has succeeded. It is non-null whenever
    // a device is set.
    return { completion ->
      deviceDataService.persistConfig(device!!, completion)
    }
  }

  private fun startConfigAdvancedConfig(
      configFuncs: List<((Result<String, Exception>) -> Unit) -> Unit>,
      completion: (Result<String, Exception>) -> Unit
  ) = configing(configFuncs, 0, completion)

  // Runs the config steps one after another, stopping at the first failure.
  private fun configing(
      configFuncs: List<((Result<String, Exception>) -> Unit) -> Unit>,
      index: Int,
      completion: (Result<String, Exception>) -> Unit
  ) {
    // With three steps, indexes 0, 1 and 2 run, then index 3 equals the size and reports success.
    // An empty list succeeds at once.
    if (index == configFuncs.size) {
      AppLogger.logInfo(
          ConfigAdvancedPerformer::class.java.simpleName,
          "ConfigAdvancedPerformer configing success"
      )
      completion.invoke(Result.factory.success(successMessage))
      return
    }

    // The next step starts only inside this callback, so steps never overlap.
    configFuncs.get(index).invoke { result ->
      when (result) {
        is Result.Success -> {
          val message =
            "ConfigAdvancedPerformer ${index} success, to config ${index + 1}"
          AppLogger.logInfo(
              ConfigAdvancedPerformer::class.java.simpleName,
              message
          )
          configing(configFuncs, index + 1, completion)
        }

        is Result.Failure -> {
          val error = result.error
          val message =
            "ConfigAdvancedPerformer ${index} failed with error ${error}"
          AppLogger.logWarning(
              ConfigAdvancedPerformer::class.java.simpleName,
              message
          )
          // The error is passed on unchanged, and later steps, including the save, are not run.
          completion(Result.factory.failure(error))
        }
      }
    }
  }

  override fun doActionAfterPreparation(
      jobStepAction: JobStepAction,
      completion: (Result<String, Exception>) -> Unit
  ) {
    // With no device, no step can be built, so the action fails with JobContextNotFound.
    device ?: run {
      return completion.invoke(
          Result.factory.failure(JobError.JobContextNotFound.exception)
      )
    }

    // The list order is the order in which the steps run. listOfNotNull removes the skipped steps.
    val functions = listOfNotNull(
        configDnsFunc(),
        configDnsDomainNameFunc(),
        configNtpsFunc(),
        configTimezoneFunc(),
        configAllApRogueInterfererDetectionFunc(),
        saveRunningConfigFunc()
    )
    if (functions.isEmpty()) {
      return completion.invoke(
          Result.factory.failure(JobError.JobContextNotFound.exception)
      )
    }

    startConfigAdvancedConfig(functions) { result ->
      when (result) {
        is Result.Success -> {
          val message = "ConfigAdvancedPerformer set success with ${device!!.macAddress}"
          AppLogger.logInfo(
              ConfigAdvancedPerformer::class.java.simpleName, message
          )

          // The step is reported completed before the caller's completion is invoked.
          jobStepAction.reportAllCompleted()
          completion.invoke(Result.factory.success(successMessage))
        }

        is Result.Failure -> {
          val error = result.error
          val message =
            "ConfigAdvancedPerformer set failed with ${device!!.macAddress}, error ${error}"
          AppLogger.logError(
              ConfigAdvancedPerformer::class.java.simpleName, message
          )

          completion.invoke(Result.factory.failure(error))
        }
      }
    }
  }

}
