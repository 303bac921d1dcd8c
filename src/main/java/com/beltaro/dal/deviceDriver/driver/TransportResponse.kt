/*
 * Mutable holder for a transport reply together with its request context: path, operation, method,
 * data, codec context and special parameters. Every field starts null, and each fluent setter
 * assigns one field and returns the same instance so calls can be chained.
 */
package com.beltaro.dal.deviceDriver.driver

import com.beltaro.dal.deviceDriver.common.type.EditOperation
import driver.channel.RequestAction
import driver.channel.SpecialParameter

open class TransportResponse<T> {
    var responseData: T? = null
    var specialParameters: Map<SpecialParameter, Any?>? = null
    var path: String? = null
    var operation: EditOperation? = null
    var method: RequestAction? = null
    /**
     * data and codecContext share the type T with responseData, so all three carry the same
     * payload type.
     */
    var data: T? = null
    var codecContext: T? = null

    fun data(data: T): TransportResponse<T> {
        this.data = data
        return this
    }

    fun operation(operation: EditOperation?): TransportResponse<T> {
        this.operation = operation
        return this
    }

    fun method(method: RequestAction?): TransportResponse<T> {
        this.method = method
        return this
    }

    fun path(path: String?): TransportResponse<T> {
        this.path = path
        return this
    }

    /**
     * The argument named context is stored in codecContext.
     */
    fun codecContext(context: T): TransportResponse<T> {
        this.codecContext = context
        return this
    }

    fun responseData(responseData: T): TransportResponse<T> {
        this.responseData = responseData
        return this
    }

    /**
     * Passing null clears any earlier parameters.
     */
    fun specialParameters(specialParameters: Map<SpecialParameter, Any?>?): TransportResponse<T> {
        this.specialParameters = specialParameters
        return this
    }
}
