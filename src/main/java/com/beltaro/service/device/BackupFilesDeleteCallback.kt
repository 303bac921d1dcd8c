/*
 * Deletes the stored file of every backup configuration in a lookup result, or rejects the promise
 * with the lookup's error when the lookup failed.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.features.device.model.BackupConfig
import com.facebook.react.bridge.Promise
import app.util.BackupConfigFiles

/**
 * BackupFilesDeleteCallback.kt
 *
 * Delete the files of the given backup configurations
 *
 */
internal class BackupFilesDeleteCallback(
    private val promise: Promise
) : ((Result<List<BackupConfig>, Exception>) -> Unit) {

    override fun invoke(result: Result<List<BackupConfig>, Exception>) {
        when (result) {
            is Result.Success -> result.successValue.forEach {
                // Files are removed by each configuration's fileName in list order; an empty list
                // deletes nothing.
                BackupConfigFiles.deleteBackup(it.fileName)
            }
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
