/*
 * Adds the auth token header to every outgoing OkHttp request and, when a session id is known, a
 * cookie header, then forwards the rewritten request.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider.domain

import cisco.api.HeaderName
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor( private val authToken: String, private val sessionId: String? ) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
            .header(HeaderName.AUTHENTICATION.value, authToken)

        // A null or empty session id sends no cookie header at all.
        if (!sessionId.isNullOrEmpty()) {
            requestBuilder.header(HeaderName.COOKIE.value, sessionId)
        }

        val newRequest = requestBuilder.build()
        return chain.proceed(newRequest)


    }
}
