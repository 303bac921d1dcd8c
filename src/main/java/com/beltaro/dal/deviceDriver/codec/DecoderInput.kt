/*
 * Mutable decoder request holding a path, an edit operation, a payload, a driver method and the
 * transport responses to decode. Each fluent setter assigns one field and returns the same
 * instance, so the setters can be chained in any order. Any field that is never set stays null.
 */
package com.beltaro.dal.deviceDriver.codec

import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.TransportResponse
import com.beltaro.dal.deviceDriver.driver.model.DriverMethod

class DecoderInput<T> {
    var path: String? = null
    var operation: EditOperation? = null
    var data: T? = null
    var method: DriverMethod? = null
    var responses: List<TransportResponse<T>>? = null

    fun data(data: T?): DecoderInput<T> {
        this.data = data
        return this
    }

    fun path(path: String?): DecoderInput<T> {
        this.path = path
        return this
    }

    fun method(method: DriverMethod?): DecoderInput<T> {
        this.method = method
        return this
    }

    fun responses(responses: List<TransportResponse<T>>?): DecoderInput<T> {
        this.responses = responses
        return this
    }

    fun operation(operation: EditOperation?): DecoderInput<T> {
        this.operation = operation
        return this
    }
}
