/*
 * Wraps a value together with where it came from, the network or a cache. `setIsCachedFlag` writes
 * that origin into a React Native map as the boolean "isCachedData".
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.facebook.react.bridge.WritableMap

sealed class ResponseData<out T> (open val data: T) {

    data class Network<out T>(override val data: T): ResponseData<T>(data)
    data class Cache<out T>(override val data: T): ResponseData<T>(data)

    companion object {
        const val isCachedDataKey = "isCachedData"

        fun setIsCachedFlag(writableMap: WritableMap, responseData: ResponseData<*>) {
            // The class is sealed with just these two subclasses, so the `when` covers every case
            // and always writes the key.
            when (responseData) {
                is Network<*> -> writableMap.putBoolean(isCachedDataKey, false)
                is Cache<*> -> writableMap.putBoolean(isCachedDataKey, true)
            }
        }
    }
}
