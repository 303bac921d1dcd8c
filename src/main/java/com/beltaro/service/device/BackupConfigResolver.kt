/*
 * Settles a request promise from a backup-config fetch result: a success resolves through
 * resolveValid with the BackupConfig value, and a failure rejects with the exception it carries.
 */
package com.beltaro.service.device

import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.BackupConfig
import com.facebook.react.bridge.Promise
import app.result.Result

internal class BackupConfigResolver(
    private val promise: Promise
) : (Result<BackupConfig, Exception>) -> Unit {

    override fun invoke(backupResult: Result<BackupConfig, Exception>) {
        when (backupResult) {
            is Result.Success -> promise.resolveValid(backupResult.value)
            is Result.Failure -> promise.reject(backupResult.error)
        }
    }
}
