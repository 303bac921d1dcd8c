package com.beltaro.common.library.job.model

/**
 * Combine type used for merging Context
 */
enum class ContextCombineType {
    /**
     * Current keeps an existing value and New overwrites it when merging.
     */
    Current,
    New
}
