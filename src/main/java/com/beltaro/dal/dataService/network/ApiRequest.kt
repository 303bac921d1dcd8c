/*
 * Describes an HTTP call as a method, base URL, path, optional headers and optional body.
 * RequestDefaults turns one into an OkHttp Request and returns a 30-second timeout for every
 * request.
 */
package com.beltaro.dal.dataService.network

import cisco.api.HttpMethod
import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody

interface ApiRequest {
    val method: HttpMethod
    val path: String
    val baseUrl: String
    val headers: Headers?
    val body: RequestBody?


    object RequestDefaults {
        // The URL is plain concatenation, so baseUrl and path must together form a valid URL.
        // Headers, when given, replace the builder's whole header set.
        fun toRequest(request:ApiRequest): Request {
            val builder = Request.Builder()
                .url(request.baseUrl + request.path)
                .method(request.method.name, request.body)

            if (request.headers != null) {
                builder.headers(request.headers!!)
            }

            return builder.build()
        }

        fun getTimeoutSeconds(request: ApiRequest): Long = 30
    }

}
