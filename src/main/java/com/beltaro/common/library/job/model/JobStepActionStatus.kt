/*
 * Pairs each action status with a string form, including a skipped state that step statuses lack.
 */
package com.beltaro.common.library.job.model

enum class JobStepActionStatus(val rawValue: String) {
    IDLE("idle"),
    IN_PROGRESS("inProgress"),
    COMPLETED_SUCCESSFULLY("completedSuccessfully"),
    COMPLETED_WITH_ERROR("completedWithError"),
    SKIPPED_WITH_ERROR("skippedWithError");

    companion object {
        /**
         * Unknown strings yield null.
         */
        operator fun invoke(rawValue: String) = values().firstOrNull { it.rawValue == rawValue }
    }
}
