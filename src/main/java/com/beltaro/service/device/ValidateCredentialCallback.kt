/*
 * Handles the response to a credential check over HTTP and settles a React Native promise. A
 * network failure is logged and rejects; a successful response resolves true. Any other response
 * leads to one further request to the same url, carrying the stored headers plus the cookie the
 * server set. That second response goes to CredentialValidationCallback with the same promise, so
 * this class does not settle the promise on that path.
 */
package com.beltaro.service.device

import com.facebook.react.bridge.Promise
import com.dravifen.CiscoLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ValidateCredentialCallback (
    private val promise: Promise,
    private val headers: Headers,
    private val requestBuilder: Request.Builder,
    private val url: String,
    private val client: OkHttpClient
    ): Callback {

    override fun onFailure(call: Call, e: IOException) {
        CiscoLogger.logCore.logError(ValidateCredentialCallback::class.java.simpleName, "validateBrownFieldAccessPointCredential error: ${e.localizedMessage}")
        promise.reject(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the branch ends, including after a new call has been
        // enqueued.
        response.use {
            if (response.isSuccessful) {
                promise.resolve(true)
            } else {
                // Retry the request, passing back any cookie the server set
                val cookies = response.header("Set-Cookie")
                CiscoLogger.logCore.logError(ValidateCredentialCallback::class.java.simpleName, "validateBrownFieldAccessPointCredential resp cookies :$cookies")
                val builder = headers.newBuilder()
                cookies?.let {
                    builder.add("Cookie", cookies)
                }
                // This changes the shared requestBuilder in place and replaces all of its headers.
                requestBuilder.headers(builder.build())
                client.newCall(requestBuilder
                        .url(url)
                        .build())
                        .enqueue(CredentialValidationCallback(promise))
            }
        }
    }
}
