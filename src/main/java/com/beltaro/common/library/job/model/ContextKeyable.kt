package com.beltaro.common.library.job.model

/**
 * Type used to find value in Context. It's key is used to find value in Context.
 */
interface ContextKeyable {
    /**
     * This exact string is the lookup key, so equal strings always reach the same entry.
     */
    val key: String
}
