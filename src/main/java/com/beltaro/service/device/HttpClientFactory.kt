/*
 * Builds a fresh OkHttpClient on each call. The client uses the modern and compatible TLS
 * connection specs and a logging interceptor that writes to the shared logger under
 * DeviceServices.TAG. Hostname and certificate handling come from SecureHttpClients.
 */
package com.beltaro.service.device

import com.beltaro.dal.dataService.network.SecureHttpClients
import com.dravifen.CiscoLogger as Logger

internal object HttpClientFactory : () -> okhttp3.OkHttpClient {

    override fun invoke(): okhttp3.OkHttpClient {
        val loggingInterceptor = okhttp3.logging.HttpLoggingInterceptor { logMessage(it) }
        // With the level set to NONE the interceptor emits nothing, so logMessage runs only if
        // this level is raised.
        loggingInterceptor.level = okhttp3.logging.HttpLoggingInterceptor.Level.NONE
        return okhttp3.OkHttpClient.Builder()
            .connectionSpecs(listOf(okhttp3.ConnectionSpec.MODERN_TLS, okhttp3.ConnectionSpec.COMPATIBLE_TLS))
            .addInterceptor(loggingInterceptor)
            .hostnameVerifier(SecureHttpClients.AcceptAllHostnameVerifier())
            .sslSocketFactory(SecureHttpClients.trustAllSocketFactory(), SecureHttpClients.TrustAllManager())
            .build()
    }

    private fun logMessage(message: String) {
        Logger.logInfo(DeviceServices.TAG, message)
    }
}
