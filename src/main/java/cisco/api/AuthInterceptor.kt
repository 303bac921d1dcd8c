/*
 * OkHttp interceptor that adds a bearer token from the credential store to each request. On a 401
 * it creates a new JWT and retries, and it counts the retries in a request header.
 */
package cisco.api

import app.auth.CbdAuthenticator
import app.auth.JwtFactory
import app.credential.CredentialOption
import app.credential.CredentialStore
import com.dravifen.CiscoLogger as Logger
import okhttp3.Interceptor
import okhttp3.Response

internal class AuthInterceptor (
    private var credential: CredentialStore
) : Interceptor {

    private val maxRetries = 3
    private val skipMarker = "connection-parameters"

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // URLs holding the skip marker are sent unchanged, with no token.
        if (request.url.toString().contains(skipMarker)) {
            return chain.proceed(request)
        }

        val token = credential.getCredential(CredentialOption.Token)
        request = request.withBearerToken(token ?: "")
        var response = chain.proceed(request)

        // Example: a 401 at counts 0, 1 and 2 triggers a retry, so there are at most three retries
        // after the first attempt.
        while (response.code == 401 && request.getRetryCount() < maxRetries) {
            // Only a store that is also a CbdAuthenticator can create a JWT; otherwise the 401
            // response is returned.
            val cbd = credential as? CbdAuthenticator ?: break
            val jwt = JwtFactory.createJwt(cbd)
            jwt?.run { credential.setCredential(this, CredentialOption.Token) }

            request = request.incrementRetryCount().withBearerToken(jwt ?: "")
            // The previous response is closed before the retry, so its connection is released.
            response.close() // close before retry
            response = chain.proceed(request)
        }

        Logger.logInfo(AuthInterceptor::class.java.simpleName, "APIRequestInterceptor return response $response")
        return response
    }

}
