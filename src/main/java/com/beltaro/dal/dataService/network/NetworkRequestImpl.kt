/*
 * Describes one HTTP request (method, base URL, path, headers, JSON body) and builds it from a
 * React Native parameter map. The companion parser reads each key listed in RequestParamKey and
 * keeps the defaults (GET, empty path, no headers or body) when a key is absent or empty. The
 * method is set before the body is read, because a body is only attached to non-GET requests.
 */
package com.beltaro.dal.dataService.network

import com.beltaro.dal.dataService.network.ApiRequest as NetworkRequest
import cisco.api.ContentType
import cisco.api.HttpMethod
import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger
import java.net.URI
import java.util.Locale
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class NetworkRequestImpl : NetworkRequest {

    private val timeoutSeconds: Long = 30

    override var method: HttpMethod = HttpMethod.GET

    override val baseUrl: String

    override var path: String = ""

    override var headers: Headers? = null

    override var body: RequestBody? = null

    var siteId: String = ""

    var port: String = "443"

    val host: String
        get() {
            val url = URI.create(baseUrl).toURL()
            return url.host ?: ""
        }

    constructor(baseURL: String) {
        this.baseUrl = baseURL
    }

    companion object NetworkRequestParser {

        /** Builds a request from React Native params; returns null when no baseUrl is given. */
        fun parse(params: ReadableMap): NetworkRequestImpl? {
            val baseUrlParam = params.getString(RequestParamKey.BaseUrl.key)
            if (baseUrlParam.isNullOrEmpty()) {
                CiscoLogger.logError(NetworkRequestParser::class.java.simpleName, "baseUrl is empty")
                return null
            }
            val parsedRequest = NetworkRequestImpl(baseUrlParam!!)
            val methodParam = params.getString(RequestParamKey.Method.key)
            if (!methodParam.isNullOrEmpty()) {
                // Uppercasing with Locale.ROOT maps "post" to POST on any device locale; a name
                // not in HttpMethod makes valueOf throw IllegalArgumentException.
                parsedRequest.method = HttpMethod.valueOf(methodParam!!.uppercase(Locale.ROOT))
            }
            val pathParam = params.getString(RequestParamKey.Path.key)
            if (!pathParam.isNullOrEmpty()) {
                parsedRequest.path = pathParam!!
            }
            val siteIdParam = params.getString(RequestParamKey.SiteId.key)
            if (!siteIdParam.isNullOrEmpty()) {
                parsedRequest.siteId = siteIdParam!!
            }
            val bodyParam = params.getMap(RequestParamKey.Body.key)
            // A body supplied with a GET request is dropped.
            if (bodyParam != null && parsedRequest.method != HttpMethod.GET) {
                val jsonBody = GsonUtils.Factory.getDefaultGson().toJson(bodyParam.toHashMap())
                parsedRequest.body = jsonBody.toRequestBody(ContentType.JSON.value.toMediaType())
            }
            val headersParam = params.getMap(RequestParamKey.Headers.key)
            if (headersParam != null) {
                val headersBuilder = okhttp3.Headers.Builder()
                // Each value is cast to String, so a number or nested map sent from JS throws
                // ClassCastException.
                headersParam.toHashMap().forEach { (key, value) -> headersBuilder.add(key, value as String) }
                parsedRequest.headers = headersBuilder.build()
            }
            return parsedRequest
        }
    }

    /**
     * Each key string must match the field name the JS caller puts in the params map.
     */
    enum class RequestParamKey(val key: String) {
        Method("method"),
        BaseUrl("baseUrl"),
        SiteId("siteId"),
        Path("path"),
        Body("body"),
        Headers("headers")
    }
}
