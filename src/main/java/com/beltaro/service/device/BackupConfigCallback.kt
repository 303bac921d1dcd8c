/*
 * Hands a single BackupConfig result to a React Native promise, resolving it through resolveValid
 * on success and rejecting with the carried exception on failure, without any conversion of the
 * value.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.BackupConfig
import com.facebook.react.bridge.Promise

/**
 * Resolves backup configs
 *
 * @param promise
 */
internal class BackupConfigCallback(private val promise: Promise) :
    (Result<BackupConfig, Exception>) -> Unit {
    override fun invoke(result: Result<BackupConfig, Exception>) {
        when (result) {
            is Result.Success -> promise.resolveValid(result.successValue)
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
