/*
 * Holds the state of one driver request across one or more rounds of transport requests. It keeps
 * the current round's requests keyed by request id, the responses received for them, and the
 * caller's completion callback. checkAllReceived stores each response, copying the codec context
 * from the matching request, and reports when the counts match. setNextTransportRequests swaps in
 * the next round and empties the received responses.
 */
package com.beltaro.dal.deviceDriver.driver

import android.util.Log
import app.result.Result
import com.beltaro.dal.deviceDriver.codec.EncoderInput
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RequestTransaction constructor(
    val id: String = UUID.randomUUID().toString(),
    val driverRequest: EncoderInput<String>? = null,
    val transportRequests: HashMap<String, TransportRequest<String>>? = null,
    val receivedTransportResponses: MutableMap<String, TransportAsyncResponse<String>> = ConcurrentHashMap(),
    val driverCompletion: ((Result<String, Exception>) -> Unit)? = null,
    expireTime: Long = 1800L
) {
    // In seconds
    var expireTime: Long = expireTime

    companion object {
        private val TAG = RequestTransaction::class.java.simpleName
    }

    fun getTransportRequest(id: String): TransportRequest<String>? {
        return transportRequests?.get(id)
    }

    /**
     * Completion is judged by comparing map sizes. A second response for the same request id
     * replaces the first without raising the count, and a response with a null transportReqId is
     * not stored. Example: with two requests, the first response gives 1 of 2 and false, and the
     * second gives 2 of 2 and true.
     */
    fun checkAllReceived(transportResponse: TransportAsyncResponse<String>): Boolean {
        if (transportRequests !== null && transportRequests.containsKey(transportResponse.transportReqId)) {
            if (transportRequests[transportResponse.transportReqId]?.codecContext != null) {
                transportResponse.codecContext = transportRequests[transportResponse.transportReqId]?.codecContext
            }
        }
        transportResponse.transportReqId?.let{receivedTransportResponses?.put(it, transportResponse)}
        val receiveNum = receivedTransportResponses.size
        val expectedNum = transportRequests?.size ?: 0
        if (receiveNum == expectedNum) return true
        Log.d(TAG, "Current received num: $receiveNum, Expected received num: $expectedNum for $this")
        return false
    }

    fun setNextTransportRequests(nextTransportRequests: List<TransportRequest<String>>?) {
        // This refills the map given at construction in place. When that map is null, the next
        // requests are dropped.
        transportRequests?.clear()
        nextTransportRequests?.forEach {
            transportRequests?.put(it.requestId, it)
        }
        receivedTransportResponses?.clear()
    }

    override fun toString(): String {
        return "Request Transaction [Id:$id, path:${driverRequest?.path}, expireTime:$expireTime]"
    }
}
