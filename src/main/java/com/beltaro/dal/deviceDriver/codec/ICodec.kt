/*
 * Codec contract over a payload type T for decode, encode and error handling. Every default body
 * throws the MethodNotImplement error, so an implementation overrides only the operations it
 * supports.
 */
package com.beltaro.dal.deviceDriver.codec

import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.fasterxml.jackson.core.JsonProcessingException
import errors.CodecException

interface ICodec<T> {

    @Throws(DeviceDriverException::class, JsonProcessingException::class, CodecException::class)
    open fun decode(input: DecoderInput<T>?): DecoderOutput<T> {
        // The anonymous object's enclosingMethod is the method that contains it, so the exception
        // message names decode, encode or handleError.
        throw DeviceDriverError.MethodNotImplement
            .getExceptionWithMessage(object {}.javaClass.enclosingMethod!!.name)
    }

    @Throws(DeviceDriverException::class, CodecException::class)
    open fun encode(input: EncoderInput<T>?): List<EncoderOutput<T>>? {
        throw DeviceDriverError.MethodNotImplement
            .getExceptionWithMessage(object {}.javaClass.enclosingMethod!!.name)
    }

    @Throws(DeviceDriverException::class, CodecException::class)
    open fun handleError(path: String?, error: DeviceDriverException?) {
        throw DeviceDriverError.MethodNotImplement
            .getExceptionWithMessage(object {}.javaClass.enclosingMethod!!.name)
    }
}
