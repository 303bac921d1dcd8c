package app.session

import app.request.ApiRequest
import cisco.api.HeaderName
import com.dravifen.CiscoLogger as NativeLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of a device request: logs the request as it goes on the wire (with the
 * credential and session headers masked) and the status of its reply, and passes both on unchanged.
 */
class RequestInterceptor(private val endPoint: ApiRequest) : Interceptor {

    private val maskedHeaders = listOf(
        HeaderName.AUTHENTICATION.value,
        HeaderName.SESSION_ID.value,
        HeaderName.COOKIE.value
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val headers = request.headers.joinToString(", ") { (name, value) ->
            "$name=${if (maskedHeaders.any { it.equals(name, ignoreCase = true) }) "***" else value}"
        }
        NativeLogger.logDebug(TAG, "${request.method} ${request.url} (node ${endPoint.node.mac}) headers: $headers")
        val response = chain.proceed(request)
        NativeLogger.logDebug(TAG, "${request.method} ${request.url} -> ${response.code}")
        return response
    }

    companion object {
        private val TAG = RequestInterceptor::class.java.simpleName
    }
}
