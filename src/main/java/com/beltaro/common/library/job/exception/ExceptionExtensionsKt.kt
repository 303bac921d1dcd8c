package com.beltaro.common.library.job.exception

import errors.AppException

/**
 * Convert exception to [JobException]
 * Special handling for [AppException] to include jsLocalizationKey and jsParams in JobException
 * @return [JobException] object
 */
fun Exception.toJobException(): JobException {
    // JobException is tested before AppException because it is a subclass; reversing the order
    // would copy it instead of returning it.
    return when(this) {
        is JobException -> {
            this
        }
        is AppException -> {
            // A null message becomes an empty string.
            JobException(type, code, name, message ?: "", jsLocalizationKey, jsParams)
        }
        else -> {
            JobError.toUnknownException(this)
        }
    }
}
