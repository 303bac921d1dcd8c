/*
 * After a successful Boolean operation, completes the captured device's jobs through JobManager
 * and then resolves true; a failure only rejects with its exception.
 */
package com.beltaro.service.device

import com.beltaro.common.library.job.JobManager
import com.facebook.react.bridge.Promise
import app.result.Result

internal class JobCancelResolver(
    private val deviceId: String,
    private val promise: Promise
) : (Result<Boolean, Exception>) -> Unit {

    override fun invoke(result: Result<Boolean, Exception>) {
        when (result) {
            is Result.Success -> {
                result.value
                // When JobManager.instance is null, no jobs are completed, yet the promise still
                // resolves true.
                JobManager.instance?.completeJobsForDevice(deviceId)
                promise.resolve(true)
            }
            is Result.Failure -> promise.reject(result.error)
        }
    }
}
