package com.beltaro.service.device.autodiscovery.discoveryProvider.domain

import app.credential.CredentialOption
import app.credential.CredentialStore
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.dataService.network.SecureHttpClients
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.Credentials
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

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
            .addConverterFactory(GsonBodyConverterFactory(GsonUtils.defaultGson))
            .build()
            .create(serviceClass)
    }

    /**
     * Reads JSON response bodies with Gson.
     */
    private class GsonBodyConverterFactory(private val gson: Gson) : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *> {
            val adapter = gson.getAdapter(TypeToken.get(type))
            return Converter<ResponseBody, Any?> { body ->
                body.use { adapter.read(gson.newJsonReader(it.charStream())) }
            }
        }
    }
}
