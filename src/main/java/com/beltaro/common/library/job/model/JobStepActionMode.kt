/*
 * Names the two modes a step can run its actions in; lookup by raw string yields null for unknown
 * values.
 */
package com.beltaro.common.library.job.model

/**
 * `JobStepActionMode` enumerates actions' operations mode.
 */
enum class JobStepActionMode(val rawValue: String) {
    SERIAL("serial"),
    CONCURRENT("concurrent");

    companion object {
        operator fun invoke(rawValue: String) = JobStepActionMode.values().firstOrNull {
            it.rawValue == rawValue
        }
    }
}
