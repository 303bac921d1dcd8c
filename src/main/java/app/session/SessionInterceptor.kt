/*
 * Attaches the stored session id to each outgoing request: as a sessionID header for isTeslaSerial
 * devices and as a Cookie for isEastman ones. For isTeslaSerial devices it also turns replies that
 * signal an invalid token, or any redirect, into 401 responses, which is the status OkHttp passes
 * to its Authenticator. When it detects expiry it removes the id from endPoint.deviceCredential,
 * so later requests go out without it until a new one is stored.
 */
package app.session

import app.request.ApiRequest
import app.credential.CredentialOption
import cisco.api.HeaderName
import com.beltaro.common.utility.executor.XMLJS
import com.dravifen.CiscoLogger as NativeLogger
import device.serial.isEastman
import device.serial.isTeslaSerial
import okhttp3.Interceptor
import okhttp3.Response

class SessionInterceptor(private val endPoint: ApiRequest) : Interceptor {
    /**
     * Intercept method
     *
     * @param chain okhttp Chain
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        //get device credential
        val deviceCredential = endPoint.deviceCredential
        // Without a credential the request passes through untouched and the response is not
        // inspected.
        if (deviceCredential == null) {
            NativeLogger.logCore.logDebug(
                SessionInterceptor::class.java.simpleName,
                "Device credential is missing while request session id."
            )
            return chain.proceed(request)
        }

        //get switch device serial
        val serial = endPoint.node.pid ?: ""

        //add sessionId in headers when sessionId is not empty
        val newRequestBuilder = request.newBuilder();
        var sessionId =
            deviceCredential.getCredential(CredentialOption.SessionId)
        if (sessionId == null || sessionId.length == 0) {
            // don't add empty cookie in header.
        } else {
            // set replaces any existing value. A serial that matches neither check just gets its
            // own headers rebuilt.
            val headersBuilder = request.headers.newBuilder()
            if (serial.isTeslaSerial()) {
                NativeLogger.logCore.logDebug(
                    SessionInterceptor::class.java.simpleName,
                    "Tesla attach sessionID header."
                )
                headersBuilder.set(HeaderName.SESSION_ID.value, sessionId)
            }
            if (serial.isEastman()) {
                NativeLogger.logCore.logDebug(
                    SessionInterceptor::class.java.simpleName,
                    "Eastman attach cookie header."
                )
                headersBuilder.set(HeaderName.COOKIE.value, sessionId)
            }
            val headers = headersBuilder.build()
            newRequestBuilder.headers(headers)
        }

        val resp = chain.proceed(newRequestBuilder.build())
        // Peeked so the caller still receives an unread body.
        val body: String = resp.peekBody(Long.MAX_VALUE).string()
        if (serial.isTeslaSerial()) {
            // An empty body is returned as is, so a redirect with an empty body is not converted.
            if (body.isBlank()) {
                return resp
            } else {
                var expired = false
                try {
                    // The XML checks are ANDed together, then ORed with isRedirect, so any
                    // redirect with a non-blank body counts as expired even when it is not XML.
                    if (serial.isTeslaSerial() && XMLJS(body).validateXML()
                        && XMLJS(body).isInvalidToken() || resp.isRedirect
                    ) {
                        NativeLogger.logCore.logDebug(
                            SessionInterceptor::class.java.simpleName,
                            "telsa 250 convert to 401 code ${resp.isRedirect} $body"
                        )
                        // Removing the id means the next intercepted request carries no session
                        // header.
                        deviceCredential.removeOption(CredentialOption.SessionId)
                        expired = true

                        // Use reflection to set the private code field
                        val responseClass = Response::class.java
                        // Changes the code and message of this same Response in place through its
                        // private fields, so the names "code" and "message" must match OkHttp's
                        // Response class.
                        val codeField = responseClass.getDeclaredField("code")
                        codeField.isAccessible = true
                        codeField[resp] = 401

                        // Set the message field
                        val messageField = responseClass.getDeclaredField("message")
                        messageField.isAccessible = true
                        messageField[resp] = "Unauthorized"
                    }
                } catch (e: Exception) {
                    NativeLogger.logCore.logDebug(
                        SessionInterceptor::class.java.simpleName,
                        "Tesla session response check failed: ${e.message}"
                    )
                    // If the id was already removed but the field update failed, a rebuilt copy
                    // with code 401 is returned instead.
                    if (expired) {
                        return resp.newBuilder().code(401).message("Unauthorized").build()
                    }
                }
            }
            return resp
        } else
            return resp
    }
}
