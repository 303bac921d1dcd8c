package com.beltaro.service.device.autodiscovery.discoveryProvider.domain

import app.credential.CredentialOption
import app.credential.CredentialStore
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.dataService.network.SecureHttpClients
import okhttp3.Credentials
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds Retrofit services that talk HTTPS to the controller at ipAddress with the site's
 * credentials: Basic authentication from the user name and password of credentialStore, the
 * stored session id as cookie, and any TLS certificate accepted (controllers use self-signed ones).
 */
internal class DomainScanServiceGenerator(
    private val ipAddress: String,
    private val credentialStore: CredentialStore?
) {

    /**
     * Null when the store has no user name or password.
     */
    fun <T> createService(serviceClass: Class<T>): T? {
        val store = credentialStore ?: return null
        val userName = store.getCredential(CredentialOption.UserName) ?: return null
        val password = store.getCredential(CredentialOption.Password) ?: return null
        val sessionId = store.getCredential(CredentialOption.SessionId)

        val client = SecureHttpClients.createDefaultBuilder()
            .sslSocketFactory(SecureHttpClients.trustAllSocketFactory(), SecureHttpClients.TrustAllManager())
            .hostnameVerifier(SecureHttpClients.AcceptAllHostnameVerifier())
            .cookieJar(InMemoryCookieJar())
            .addInterceptor(AuthInterceptor(Credentials.basic(userName, password), sessionId))
            .build()

        return Retrofit.Builder()
            .baseUrl("https://$ipAddress/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonUtils.defaultGson))
            .build()
            .create(serviceClass)
    }
}
