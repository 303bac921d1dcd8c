/*
 * Tracks in-flight request transactions by id and ends each one at most once, through abort,
 * complete or expire. startTransaction wraps each encoder output in a TransportRequest, registers
 * the transaction and starts its expiry timer. Each ending path removes the transaction from the
 * concurrent map. Only the caller whose remove returns it acts on it; later callers just log that
 * it is gone. Abort and expire report failure through driverCompletion, while complete leaves the
 * callback to its caller.
 */
package com.beltaro.dal.deviceDriver.driver

import android.util.Log
import app.result.Result
import com.beltaro.dal.deviceDriver.codec.EncoderInput
import com.beltaro.dal.deviceDriver.codec.EncoderOutput
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import java.util.concurrent.ConcurrentHashMap

class RequestTransactionManager {
    private val transactions: MutableMap<String, RequestTransaction>
    /**
     * The timer calls back into this manager's expireTransaction, so expiries never reach the
     * shared ExpireTimer.instance.
     */
    private val expireTimer: ExpireTimer by lazy {
        ExpireTimer(this)
    }

    constructor() {
        transactions = ConcurrentHashMap()
    }

    companion object {
        val instance = RequestTransactionManager()
        private val TAG = RequestTransactionManager::class.java.simpleName
    }

    fun abortTransaction(id: String?, error: Throwable) {
        expireTimer.cancelExpireTimer(id)
        val reqTransaction = transactions.remove(id)
        if (reqTransaction != null) {
            Log.d(TAG,"$reqTransaction aborted! ")
            // Throwables that are not Exceptions are wrapped, because the completion's failure
            // type is Exception.
            val exception = if (error is Exception) error else Exception(error)
            reqTransaction.driverCompletion?.invoke(Result.failure(exception))
        } else {
            Log.w(TAG,"$id doesn't exist any more")
        }
    }

    /**
     * Does not invoke driverCompletion. It only cancels the timer and drops the transaction, and
     * returns false when abort or expire dropped it first.
     */
    fun completeTransaction(id: String?): Boolean {
        expireTimer.cancelExpireTimer(id)
        val reqTransaction = transactions.remove(id)
        if (reqTransaction != null) {
            Log.d(TAG, "$reqTransaction completed! ")
        } else {
            Log.w(TAG,"$id doesn't exist any more")
        }
        return reqTransaction != null
    }

    /**
     * Runs on an ExpireTimer pool thread, so driverCompletion is invoked from that thread here.
     */
    fun expireTransaction(id: String?) {
        val reqTransaction = transactions.remove(id)
        if (reqTransaction != null) {
            Log.d(TAG, "$reqTransaction expired! ")
            reqTransaction.driverCompletion?.invoke(Result.failure(DeviceDriverError.RequestTimeout.exception))
        } else {
            Log.w(TAG,"$id doesn't exist any more")
        }
    }

    fun getTransaction(id: String?): RequestTransaction? {
        return if (transactions.containsKey(id))
            transactions[id]
        else
            null
    }

    fun startTransaction(
            driverRequest: EncoderInput<String>?,
            encoderOutputs: List<EncoderOutput<String>>,
            driverCompletion: (Result<String, Exception>) -> Unit,
            expireTime: Long): RequestTransaction {
        val transportRequests = HashMap<String, TransportRequest<String>>()
        for (output in encoderOutputs) {
            val request = TransportRequest(output)
            transportRequests[request.requestId] = request
        }
        val reqTransaction = RequestTransaction(driverRequest = driverRequest, transportRequests = transportRequests, driverCompletion = driverCompletion)
        // A non-positive expireTime keeps RequestTransaction's default. Passing 0 gives 1800
        // seconds, while passing 30 gives 30 seconds.
        if (expireTime > 0) {
            reqTransaction.expireTime = expireTime
        }
        // The transaction is registered before its timer starts, so an expiry can never find the
        // map without it.
        transactions[reqTransaction.id] = reqTransaction
        expireTimer.startExpireTimer(reqTransaction.id, reqTransaction.expireTime)
        Log.d(TAG, "New $reqTransaction started!")
        return reqTransaction
    }
}
