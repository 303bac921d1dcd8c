/*
 * Settles a promise from an OkHttp call that checks access point credentials: transport errors are
 * logged and rejected unchanged, and the HTTP status decides between resolving true and an
 * unauthorized rejection.
 */
package com.beltaro.service.device

import com.beltaro.common.errorhandler.error.network.NetworkError
import com.facebook.react.bridge.Promise
import com.dravifen.CiscoLogger as AppLogger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CredentialValidationCallback(
    private val promise: Promise
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val errorMessage = "validateBrownFieldAccessPointCredential error: ${e.localizedMessage}"
        AppLogger.logCore.logError(CredentialValidationCallback::class.java.simpleName, errorMessage)
        promise.reject(e)
    }
    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the status is read, on both branches.
        response.use {
            if (!it.isSuccessful) {
                promise.reject(NetworkError.NetworkUnauthorized.exception)
            } else {
                promise.resolve(true)
            }
        }
    }
}
