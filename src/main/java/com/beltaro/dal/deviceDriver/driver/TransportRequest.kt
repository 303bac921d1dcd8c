/*
 * Passes an encoder output's fields to the parent constructor and adds a random id. The
 * transaction uses that id as the key for matching responses. It also carries a retry counter that
 * only this class can raise.
 */
package com.beltaro.dal.deviceDriver.driver

import android.util.Log
import com.beltaro.dal.deviceDriver.codec.EncoderOutput
import java.util.UUID

class TransportRequest<T>(encoderOutput: EncoderOutput<T>) : EncoderOutput<T>(
        encoderOutput.method,
        encoderOutput.operation,
        encoderOutput.type,
        encoderOutput.path,
        encoderOutput.data,
        encoderOutput.codecContext,
        encoderOutput.async,
        encoderOutput.specialParameters,
        encoderOutput.retryTimes,
        encoderOutput.retryInterval
) {
    companion object {
        private val TAG = TransportRequest::class.java.simpleName
    }

    /**
     * The id is fresh for each instance, so wrapping the same output twice yields two distinct
     * ids.
     */
    val requestId = UUID.randomUUID().toString()

    var retryCount = 0
        private set

    fun incrementRetry() {
        // Pre-increment makes the logged count include this retry, so the first call logs 1.
        Log.d(TAG, "Already retry ${++retryCount} times for $this")
    }

    override fun toString(): String {
        return "TransportRequest [id:$requestId, path:$path]"
    }
}
