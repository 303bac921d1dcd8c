/*
 * Lists four job states, from idle to completion with or without error, each paired with a string
 * value.
 */
package com.beltaro.common.library.job.model

enum class JobStatus(val rawValue: String) {
    IDLE("idle"),
    IN_PROGRESS("inProgress"),
    COMPLETED_SUCCESSFULLY("completedSuccessfully"),
    COMPLETED_WITH_ERROR("completedWithError");

    companion object {
        /**
         * Case-sensitive; unknown strings give null.
         */
        operator fun invoke(rawValue: String): JobStatus? {
            for (type: JobStatus in values()) {
                if (type.rawValue == rawValue)
                    return type
            }
            return null
        }
    }
}
