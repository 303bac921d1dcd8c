/*
 * Declares a string store keyed by string: write one, read all, delete one.
 */
package com.beltaro.common.library.job

interface JobStorage {

    fun put(value: String, forKey: String)

    fun getAll(): Map<String, String>

    fun remove(forKey: String)
}
