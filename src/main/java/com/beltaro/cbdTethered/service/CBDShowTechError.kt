package com.beltaro.cbdTethered.service

import errors.ErrorCodes
import errors.ErrorType

/**
 * Errors of the server show-tech job (start, check and download steps). Codes follow the job
 * errors (JobError uses ErrorCodes.size500k + 1 to 10 and + 100), so they stay distinct from them.
 */
enum class CBDShowTechError(
    val code: Int,
    val message: String,
    val jsLocalizationKey: String? = null
) {
    ShowTechJobIdEmpty(
        ErrorCodes.size500k + 11,
        "Show tech job id is empty",
        "cbdShowTechError.showTechJobIdEmpty"
    ),
    ShowTechJobFailed(
        ErrorCodes.size500k + 12,
        "Show tech job failed",
        "cbdShowTechError.showTechJobFailed"
    );

    /**
     * Builds a new exception on every read.
     */
    val exception: CBDShowTechException
        get() = CBDShowTechException(type, this.code, this.name, this.message, jsLocalizationKey, null)

    val type: ErrorType
        get() = ErrorType.AppError
}
