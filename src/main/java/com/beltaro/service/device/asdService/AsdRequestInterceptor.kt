/*
 * Gets an OAuth2 token from a certificate-pinned client before every outgoing request and attaches
 * it through the shared token holder. Any 4xx reply triggers a fresh token and a resend. Each
 * resend carries an incremented retry count, so the loop ends once that count reaches maxRetries.
 */
package com.beltaro.service.device.asdService

import cisco.api.AccessTokenHolder
import cisco.api.IdHost
import cisco.api.getRetryCount
import cisco.api.incrementRetryCount
import cisco.api.withAccessToken
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.dataService.network.SecureHttpClients
import com.google.gson.reflect.TypeToken
import com.dravifen.CiscoLogger as Logger
import asdapi.AsdRequest
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.Response

internal class AsdRequestInterceptor(ssoTokenStorage: AccessTokenHolder) : Interceptor {
    /**
     * The holder passed in is written on every token fetch, and withAccessToken reads the token
     * back from it.
     */
    private var tokenStorage: AccessTokenHolder = ssoTokenStorage
    private val maxRetries = 3

    /**
     * Built on first use. Token calls go through this client, not through the intercepted chain,
     * and are pinned to IdHost.host.
     */
    private val httpClient by lazy {
        val pinner = CertificatePinner.Builder()
            .add(IdHost.host, *IdHost.pins)
            .build()

        SecureHttpClients
            .createDefaultBuilder()
            .certificatePinner(pinner)
            .build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // A token is fetched before every request, not only after a failure, so each intercepted
        // call makes at least one token call.
        tokenStorage.accessToken = fetchNewToken()
        Logger.logDebug(AsdRequestInterceptor::class.java.simpleName, "AsdRequestInterceptor attach first token")
        request = request.withAccessToken(tokenStorage)
        var response = chain.proceed(request)
        // Any 4xx response is retried with a freshly fetched token, at most maxRetries times
        while (response.code >= 400 && response.code < 500 && request.getRetryCount() < maxRetries) {
            tokenStorage.accessToken = fetchNewToken()
            Logger.logDebug(AsdRequestInterceptor::class.java.simpleName, "AsdRequestInterceptor refresh token")
            val newRequest = request.incrementRetryCount().withAccessToken(tokenStorage)
            // The earlier response is closed before proceed is called again, which releases its
            // body and connection as OkHttp expects.
            response.close()
            response = chain.proceed(newRequest)
            // Keeping the incremented request is what lets the loop condition see the higher retry
            // count; without it the loop would never advance.
            request = newRequest
        }
        Logger.logDebug(AsdRequestInterceptor::class.java.simpleName, "AsdRequestInterceptor return response $response")
        return response
    }

    private fun fetchNewToken(): String {
        val request = AsdRequest.TokenOauth2.tokenRequest()
        val response = httpClient.newCall(request).execute()
        // The body is read before the status check, and the !! throws if the response has no body.
        val content = response.body!!.string()

        return if (response.isSuccessful) {
            val type = object : TypeToken<TokenResponse>() {}.type
            val ssoResponse: TokenResponse = GsonUtils.Factory.getDefaultGson().fromJson(content, type)

            Logger.logDebug(AsdRequestInterceptor::class.java.simpleName, "getNewToken with ${ssoResponse.tokenType}")
            // Builds the header value, for example token type "Bearer" and token "abc" give
            // "Bearer abc".
            return "${ssoResponse.tokenType} ${ssoResponse.accessToken}"
        } else {
            Logger.logError(AsdRequestInterceptor::class.java.simpleName, "getNewToken failed")
            ""
        }
    }

}
