/*
 * Recovers from rejected device requests as an OkHttp Authenticator. authenticate first checks
 * whether the node's pid passes isEastman or isTeslaSerial, then gets a new session id and returns
 * a copy of the failed request that carries it. For isEastman devices, login runs a GET and then a
 * POST against the home login path, and keeps the Set-Cookie value. For the other family,
 * refreshSession calls the XML login action, reads the sessionID response header and reports
 * password-aging status to telemetry. Both helpers write the id into endPoint.deviceCredential,
 * and authenticate reads it back as soon as they return.
 */
package app.session

import app.request.ApiRequest
import app.credential.CredentialOption
import cisco.api.ContentType
import cisco.api.HeaderName
import app.http.MimeType
import cisco.api.getRetryCount
import cisco.api.incrementRetryCount
import com.beltaro.common.notification.TelemetryManager
import com.beltaro.common.utility.executor.XMLJS
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.dataService.network.SecureHttpClients
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger as NativeLogger
import device.serial.isEastman
import device.serial.isTeslaSerial
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Authenticator
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * Bound to one ApiRequest, whose credential, base URL, headers, node and path drive every decision
 * below.
 */
class SessionAuthenticator(private val endPoint: ApiRequest) : Authenticator {
    /**
     * Builds a new client for each login call from the shared default builder, with TLS 1.2
     * sockets and the hostname verifier and trust manager supplied by SecureHttpClients.
     */
    private fun createClient(): OkHttpClient {
        val builder = SecureHttpClients.createDefaultBuilder()
        return builder
            .hostnameVerifier(SecureHttpClients.AcceptAllHostnameVerifier())
            .sslSocketFactory(
                SecureHttpClients.createTls12SocketFactory(),
                SecureHttpClients.TrustAllManager()
            )
            .build()
    }

    /**
     * Used both to build the refreshSession URL and to recognise login calls in authenticate.
     */
    private val loginPath = "/System.xml?action=login"
    private val homeLoginPath = "/restapi/home_login"
    /**
     * Header name that refreshSession strips from its outgoing headers and reads from the
     * response.
     */
    private val sessionIdKey = "sessionID"


    /**
     * Two-step session setup for isEastman devices. A GET with the caller's headers (Cookie and
     * session id removed) must answer 200 and yields a Set-Cookie value. A POST of the JSON login
     * body, carrying that cookie, must also answer 200 before the cookie is saved as the SessionId
     * credential. A non-200 at either step throws AuthenticationFailed, and network failures
     * surface as IOException.
     */
    @Throws(DeviceDriverException::class, IOException::class)
    private fun login() {
        // The !! throws if the credential is absent; authenticate checks for null before calling.
        val cred = endPoint.deviceCredential!!
        // Build Request
        val userName = cred.getCredential(CredentialOption.UserName)
        val pasd = cred.getCredential(CredentialOption.Password)
        val paramData = hashMapOf("name" to userName, "password" to pasd, "language" to "en-US")
        // With user "u" and password "p" this serializes to a method of home_login plus a param
        // object holding name "u", password "p" and language en-US; key order follows HashMap
        // iteration.
        val dataMap: HashMap<String, Any> = hashMapOf("method" to "home_login", "param" to paramData)


        // Build URL
        val url: String = (endPoint.baseURL + homeLoginPath)
        NativeLogger.logCore.logDebug(
            SessionAuthenticator::class.java.simpleName,
            "Start 1st sessionId request for Eastman..."
        )
        // Build Headers
        var headers = endPoint.buildHeaders()
        // A null header set becomes an empty one, so the builder calls below always have something
        // to copy.
        if (headers == null) {
            headers = Headers.Builder().build()
        }
        // Drops the old cookie and session id so the first GET does not present the id that was
        // just rejected.
        val remainingHeaders = headers
            .newBuilder()
            .removeAll(HeaderName.COOKIE.value)
            .removeAll(HeaderName.SESSION_ID.value)
            .build()
        val requestBuilder = Request.Builder().url(url).get().headers(remainingHeaders)
        val client = createClient()

        val resp = client.newCall(requestBuilder.build()).execute()
        // Only the status and headers are used, so the response is closed at once; both stay
        // readable after close.
        resp.close()

        if (resp.code == 200) {
            val allHeader = resp.headers.toMultimap()
            // Takes the first Set-Cookie value as-is. A 200 without that header makes the cast
            // throw, which authenticate catches and turns into a null result.
            val sessionId: String = allHeader[HeaderName.SET_COOKIE.value]?.get(0) as String

            val mediaType = ContentType.MEDIA_TYPE_JSON.mediaType
            val jsonBody: String =
                if (dataMap is ReadableMap) GsonUtils.Factory.getDefaultGson()
                    .toJson(dataMap.toHashMap())!! else GsonUtils.Factory.getDefaultGson()
                    .toJson(dataMap)!!
            val body: RequestBody = RequestBody.create(mediaType, jsonBody)
            // Reuses the GET builder, so the POST keeps the same URL and stripped headers and only
            // changes method and body.
            requestBuilder.method("POST", body)

            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "1st sessionId request for Eastman succeed."
            )
            // An empty cookie is not sent. A 200 on the POST then still stores the empty string.
            if (sessionId.isNotEmpty()) {
                requestBuilder.addHeader(HeaderName.COOKIE.value, sessionId)
            }

            val resp = client.newCall(requestBuilder.build()).execute()
            resp.close()
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "Start 2nd sessionId request for Eastman..."
            )
            // Only this second status decides success; the stored id is still the one from the
            // first response.
            if (resp.code != 200) {
                NativeLogger.logCore.logError(
                    SessionAuthenticator::class.java.simpleName,
                    "2nd sessionId request for Eastman failed, status code: ${resp.code}."
                )
                throw DeviceDriverError.AuthenticationFailed.exception
            } else {
                cred.setCredential(sessionId, CredentialOption.SessionId)
                NativeLogger.logCore.logDebug(
                    SessionAuthenticator::class.java.simpleName,
                    "2nd sessionId request for Eastman succeed."
                )
            }

        } else {
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "1st sessionId request for Eastman sessionId failed."
            )
            throw DeviceDriverError.AuthenticationFailed.exception
        }
    }

    /**
     * Logs in through the XML login action, passing user and password in the query string and
     * copying endPoint.headers minus sessionID. The new id is taken from the sessionID response
     * header, and a missing or empty header throws AuthenticationFailed. When the reply is valid
     * XML and both node ids are known, it also reports password aging.
     */
    @Throws(DeviceDriverException::class, IOException::class)
    private fun refreshSession() {
        val cred = endPoint.deviceCredential!!
        // Build Request
        val userName = cred.getCredential(CredentialOption.UserName)
        var pasd = cred.getCredential(CredentialOption.Password)
        if (pasd != null) {
            // URLEncoder turns spaces into '+', which the replace changes to %20. For example, "a
            // b+c" becomes "a%20b%2Bc", because the literal plus was already encoded as %2B.
            pasd = URLEncoder.encode(pasd, "UTF-8").replace("+", "%20")
        }
        // Build URL
        val url: String = (endPoint.baseURL + loginPath + "&user=" + userName?.let { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
                + "&password=" + pasd)
        val requestBuilder = Request.Builder().url(url)
        val headers = endPoint.headers
        // Without endpoint headers no request is made and nothing is stored, so authenticate
        // retries with whatever SessionId is already held.
        if (headers == null) {
            return
        }
        val headersBuilder = Headers.Builder()
        // Each header is copied and logged, with the sessionID value masked; the name match
        // ignores case.
        for ((key, value) in headers) {
            // keep the session id out of the log
            val shownValue = if (key.equals(sessionIdKey, ignoreCase = true)) "***" else value
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "refresh session request header:$key=$shownValue"
            )
            headersBuilder.add(key, value)
        }
        // do not add session id in request header.
        headersBuilder.removeAll(sessionIdKey)

        requestBuilder.headers(headersBuilder.build())
        val client = createClient()
        NativeLogger.logCore.logDebug(
            SessionAuthenticator::class.java.simpleName,
            "Session request for Tesla..."
        )
        // Unlike login, the status code is not checked; success is judged only by the sessionID
        // header.
        val response = client.newCall(requestBuilder.build()).execute()
        val allHeader = response.headers.toMultimap()
        for ((key, value) in allHeader) {
            // keep the session id out of the log
            val shownValue = if (key.equals(sessionIdKey, ignoreCase = true)) "***" else value
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "refresh session resp header:$key=$shownValue"
            )
        }
        // peekBody copies the whole body into memory before close, so the XML can still be parsed
        // afterwards.
        var resp = response.peekBody(Long.MAX_VALUE).string()
        response.close()
        val xmljs = XMLJS(resp)
        val deviceId = endPoint.node.mac
        val siteId = endPoint.node.networkId
        NativeLogger.logCore.logDebug(
            SessionAuthenticator::class.java.simpleName,
            "deviceId: $deviceId refresh session resp body  $resp"
        )


        // Telemetry is sent only for a valid XML body with non-empty site and device ids. The
        // branches exclude each other, and expiring-soon is tested first.
        if (xmljs.validateXML() && siteId != null && siteId.isNotEmpty() && deviceId != null && deviceId.isNotEmpty()) {
            //// case1  pwd will expire
            if (xmljs.isPwdWillExpire()) {
                val statusString = xmljs.getStatusString()
                // Captures the digits just before whitespace and "days". For example, "expires in
                // 5 days" gives 5. With no match, nothing is sent for this case.
                Regex("\\d+(?=\\s+days)").find(statusString, 0)?.let {
                    val days = it.value.toInt()
                    sendPwdAgingTelemetry(siteId, deviceId, false, true, days)
                }
            }

            // case2 pwd exceeding its lifetime
            else if (xmljs.isPwdExceedLifeTime()) {
                sendPwdAgingTelemetry(siteId, deviceId, true, false, 0)
            } else {
                // Neither condition holds, so both flags go out false with 0 days.
                sendPwdAgingTelemetry(siteId, deviceId, false, false, 0)
            }
        }

        //get sessionId from header
        val sessionId = allHeader[sessionIdKey]?.get(0)
        if (sessionId.isNullOrEmpty()) {
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "Request for Tesla sessionId failed."
            )
            throw DeviceDriverError.AuthenticationFailed.exception
        } else {
            // authenticate reads this value straight back to build the retried request.
            cred.setCredential(sessionId, CredentialOption.SessionId)
        }
    }


    /**
     * Always emits two events, will-expire-soon with the day count and expired, so every check
     * reports both flags.
     */
    private fun sendPwdAgingTelemetry(
        siteId: String,
        deviceId: String,
        isExpired: Boolean,
        isExpireSoon: Boolean,
        expiryDays: Int
    ) {
        NativeLogger.logCore.logDebug(
            SessionAuthenticator::class.java.simpleName,
            "sendPwdAgingTelemetry $siteId $deviceId isExpired=$isExpired isExpireSoon=$isExpireSoon days=$expiryDays"
        )
        TelemetryManager.getInstance().sendPwdAgingWillExpireSoonTelemetry(
            siteId, deviceId, isExpireSoon, expiryDays
        )

        TelemetryManager.getInstance().sendPwdAgingExpiredTelemetry(siteId, deviceId, isExpired)
    }

    /**
     * Authenticate the SwitchDevice
     *
     * @param response okhttp Response
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // Peeks rather than reads the body, so the response stays intact for OkHttp; the copy is
        // used later for the invalid-token check.
        var resp: String = response.peekBody(Long.MAX_VALUE).string()
        val request = response.request

        //check if device is eastman or tesla
        val serial = endPoint.node.pid ?: ""
        // Returning null makes OkHttp hand the failed response to the caller unchanged.
        if (!serial.isEastman() && !serial.isTeslaSerial()) {
            return null
        }

        //check if there is a credential for current device
        val cred = endPoint.deviceCredential
        if (cred == null) {
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "Switch device credential is missing while request session id."
            )
            return null
        }
        // The retry count travels with the request through getRetryCount and incrementRetryCount,
        // and a count above 2 stops further attempts.
        val retryCount = request.getRetryCount()
        if (retryCount > 2) {
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "Retry count exceed for request: ${request.url}"
            )
            return null
        }

        //if current request is session request, don't retry
        val path = endPoint.path ?: ""


        // Checks endPoint.path rather than the failed URL, so a rejected call to either login
        // endpoint is not answered with another login.
        if (path.startsWith(loginPath) || path.startsWith(homeLoginPath)) {
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "Tesla authenticate with login api path, no need to login again"
            )
            return null
        }

        // For isEastman devices, any challenge reaching here triggers a new login without
        // inspecting the status or body. Any exception, including AuthenticationFailed or
        // IOException, ends in null.
        if (serial.isEastman()) {
            try {
                login()
                //get sessionId from credential
                val sessionId: String = cred.getCredential(CredentialOption.SessionId) ?: ""

                //build request with sessionId in header
                return request.newBuilder().header(HeaderName.COOKIE.value, sessionId).build()
                    .incrementRetryCount()
            } catch (e: Exception) {
                NativeLogger.logCore.logDebug(
                    SessionAuthenticator::class.java.simpleName,
                    "Eastman authenticate failed with exception: $e"
                )
            }
            return null
        }

        ///process error
        if (response.header(HeaderName.CONTENT_TYPE.value) == MimeType.XML.value && XMLJS(resp).isInvalidToken()
            || response.code == 401
        ) {
            // Reached for isTeslaSerial devices. Because && binds tighter than ||, either an XML
            // invalid-token reply or a 401 alone triggers a refresh.
            NativeLogger.logCore.logDebug(
                SessionAuthenticator::class.java.simpleName,
                "Tesla authenticate failed with 401 code, refresh sessionId..."
            )
            try {
                refreshSession()
                val sessionId: String = cred.getCredential(CredentialOption.SessionId) ?: ""
                // header replaces any sessionID already on the copied request; an empty string is
                // sent if no id is stored.
                val newRequest =
                    request.newBuilder().header(HeaderName.SESSION_ID.value, sessionId)
                        .build()
                return newRequest.incrementRetryCount()
            } catch (e: Exception) {
                NativeLogger.logCore.logError(
                    SessionAuthenticator::class.java.simpleName,
                    "Tesla authenticate failed with exception: $e"
                )
            }
        }

        // Other failures, and refreshes that throw, return the original response to the caller.
        return null
    }

}
