/*
 * Adapts a Result callback to a React Native promise. Success resolves with the string value.
 * Failure logs under DataService's class name and rejects through the service's rejectError, so
 * AppException errors keep their code and localization key.
 */
package com.beltaro.dal.dataService.network

import app.result.Result
import com.facebook.react.bridge.Promise
import com.dravifen.CiscoLogger as Logger

class PromiseResultHandler(
  private val promise: Promise,
  private val service: DataService,
) : (Result<String, Exception>) -> Unit {
  override operator fun invoke(result: Result<String, Exception>) = when (result) {
     is Result.Success -> {
          promise.resolve(result.successValue)
      }
      is Result.Failure -> {
          val error = result.failureError
          val message = "request failed with error:${error.message}"
          Logger.logCore.logVerbose(DataService::class.java.simpleName, message)
          service.rejectError(error, promise)
      }
  }
}
