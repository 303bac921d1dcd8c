/*
 * Resolves a React Native promise with a list of BackupConfig ordered newest first, or rejects
 * with the exception from a failure.
 */
package com.beltaro.service.device

import app.result.Result
import com.beltaro.common.utility.extension.resolveValid
import com.beltaro.features.device.model.BackupConfig
import com.facebook.react.bridge.Promise

/**
 * Resolves backup configs sorted by creation date, newest first
 *
 * @param promise
 */
internal class SortedBackupConfigCallback(private val promise: Promise) :
    (Result<List<BackupConfig>, Exception>) -> Unit {
    override fun invoke(result: Result<List<BackupConfig>, Exception>) {
        // sortedWith returns a new stable-sorted list; because BackupConfigDateComparator swaps
        // its arguments in compareValues, a later createdDate sorts ahead of an earlier one.
        when (result) {
            is Result.Success -> promise.resolveValid(
                result.successValue.sortedWith(
                    comparator = BackupConfigDateComparator()
                )
            )
            is Result.Failure -> promise.reject(result.failureError)
        }
    }
}
