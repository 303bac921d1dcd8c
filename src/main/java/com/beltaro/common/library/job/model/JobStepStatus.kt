/*
 * Pairs each step status with its string form; the invoke operator maps a string back, or to null.
 */
package com.beltaro.common.library.job.model

enum class JobStepStatus(val rawValue: String) {
    IDLE("idle"),
    IN_PROGRESS("inProgress"),
    COMPLETED_SUCCESSFULLY("completedSuccessfully"),
    COMPLETED_WITH_ERROR("completedWithError");

    companion object {
        operator fun invoke(rawValue: String) = values().firstOrNull { it.rawValue == rawValue }
    }
}
