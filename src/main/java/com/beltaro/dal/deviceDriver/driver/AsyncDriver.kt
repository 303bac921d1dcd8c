/*
 * Declares the asynchronous contract a device driver exposes: plain operation, read and write
 * calls that report either a String or an exception through a completion callback, plus
 * cache-aware read and write variants keyed by a MAC address whose results come wrapped in
 * ResponseData. Every timeout defaults to 300, and the cache variants default isCachedData to
 * false.
 */
package com.beltaro.dal.deviceDriver.driver

import app.result.Result
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.model.ResponseData

/**
 * Implementations decide how the callbacks are invoked; the interface only fixes the callback
 * types.
 */
interface AsyncDriver{

    val priority: Int           // Driver priority
    val name: String            // Driver name
    val isDirectDriver: Boolean // If the driver is a Direct Driver

    fun operationAsync(
        path: String?,
        data: String?,
        timeout: Long = 300,
        completion: (Result<String, Exception>) -> Unit
    )

    fun readAsync(
        path: String?, filter: String? = null,
        timeout: Long = 300,
        completion: (Result<String, Exception>) -> Unit
    )

    fun writeAsync(path: String?, data: String?, operation:EditOperation?, timeout:Long = 300, completion: (Result<String, Exception>) -> Unit)

    // Read or Write asynchronously with cache
    fun readAsyncWithCache(
        macAddress: String,
        path: String,
        filter: String? = null,
        timeout: Long = 300,
        isCachedData:Boolean = false,
        completion: (Result<ResponseData<String>, Exception>) -> Unit
    )

    /**
     * Unlike readAsyncWithCache, path is nullable here, so callers may pass null.
     */
    fun writeAsyncWithCache(macAddress: String,path: String?, data: String?, operation: EditOperation?, timeout:Long = 300, isCachedData:Boolean = false,completion: (Result<ResponseData<String>, Exception>) -> Unit)


}
