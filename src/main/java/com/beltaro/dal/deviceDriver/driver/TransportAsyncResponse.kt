/*
 * Extends TransportResponse with request ids and an error for asynchronous replies. Its fluent
 * setters return this subtype, but the inherited setters return TransportResponse, so call these
 * first when chaining.
 */
package com.beltaro.dal.deviceDriver.driver

class TransportAsyncResponse<T> :TransportResponse<T>(){

    var transportReqId: String? = null
    var driverReqTransactionId: String? = null
    var errorResponse:Throwable? = null

    fun transportReqId(transportReqId: String?):TransportAsyncResponse<T>{
        this.transportReqId = transportReqId
        return this
    }

    fun driverReqTransactionId(driverReqTransactionId: String?):TransportAsyncResponse<T>{
        this.driverReqTransactionId = driverReqTransactionId
        return this
    }

    fun errorResponse(errorResponse: Throwable?):TransportAsyncResponse<T>{
        this.errorResponse = errorResponse
        return this
    }

    /**
     * Only responseData and errorResponse appear; the ids are left out.
     */
    override fun toString(): String{
        return  "Async Response [okResp: ${responseData} , errorResp:${errorResponse}]"
    }

}
