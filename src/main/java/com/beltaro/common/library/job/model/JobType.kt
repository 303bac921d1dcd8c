/*
 * Distinguishes system from user jobs; invoke returns null for any other string.
 */
package com.beltaro.common.library.job.model

enum class JobType(val rawValue: String) {
    SYSTEM("system"), USER("user");

    companion object {
        operator fun invoke(rawValue: String) = values().firstOrNull { it.rawValue == rawValue }
    }

}
