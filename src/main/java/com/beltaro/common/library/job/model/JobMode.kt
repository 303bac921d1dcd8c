/*
 * Lists serial and concurrent job modes with their string values.
 */
package com.beltaro.common.library.job.model

enum class JobMode(val rawValue: String) {
    SERIAL("serial"),
    CONCURRENT("concurrent");

    companion object {
        /**
         * Linear match on rawValue; unmatched strings return null.
         */
        operator fun invoke(rawValue: String): JobMode? {
            for (type: JobMode in values()) {
                if (type.rawValue == rawValue)
                    return type
            }
            return null
        }
    }
}
