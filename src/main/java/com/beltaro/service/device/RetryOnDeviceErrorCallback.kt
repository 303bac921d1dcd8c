/*
 * Handles the result of a running-config save. Success is reported with a fixed message. Failures
 * with driver code 4404 or 4405 are retried after delayMs on a background coroutine by calling
 * DeviceServices.persistConfigWithRetry with the retry count raised by one. All other failures,
 * and those that arrive once retryCount has reached maxRetries, go straight to the optional
 * callback.
 */
package com.beltaro.service.device

import kotlinx.coroutines.Dispatchers
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.beltaro.features.device.model.Device
import com.dravifen.CiscoLogger as Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.result.Result

private class RetryOnDeviceErrorCallback(
    private val callback: ((Result<String, Exception>) -> Unit)?,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val deviceServices: DeviceServices,
    private val delayMs: Long,
    private val device: Device
) : (Result<String, Exception>) -> Unit {

    override fun invoke(result: Result<String, Exception>) {
        when (result) {
            is Result.Success -> callback?.invoke(Result.success("Save Running Config Success"))
            is Result.Failure -> Unit
        }

        // Success was already reported above, so only failures continue past this point.
        val failure = result as? Result.Failure ?: return
        // An error that is not a DeviceDriverException yields a null code and is therefore never
        // retried.
        val deviceDriverException = failure.error as? DeviceDriverException
        val errorCode = deviceDriverException?.code
        // Driver error codes 4404 and 4405 are retried after a delay until maxRetries is reached
        val shouldRetry = (errorCode == 4405 || errorCode == 4404) && retryCount < maxRetries
        // For example, with maxRetries 3, a 4404 failure at retryCount 0, 1 or 2 is retried, while
        // at retryCount 3 it is reported as a failure.
        if (!shouldRetry) {
            callback?.invoke(Result.failure(failure.error))
            return
        }

        val message = "encounter 4405 or 4404 issue, try again (current retry times: $retryCount))"
        Logger.logError(DeviceServices::class.java.simpleName, message)
        // A new scope on Dispatchers.Default is created for each retry, so the delay does not
        // block the thread that delivered the result.
        CoroutineScope(Dispatchers.Default).launch {
            delay(delayMs)
            deviceServices.persistConfigWithRetry(device, retryCount + 1, callback)
        }
    }
}
