/*
 * Describes one API call: method, path, parameters, base URL, body encoding, headers, body and a
 * mutable retry count. Subclasses may override the timeout, which defaults to 30 seconds.
 */
package cisco.api

open class ApiRequest(
    val method: HttpMethod = HttpMethod.GET,
    var path: String? = null,
    val parameters: Map<String, Any?>? = null,
    val baseURL: String? = null,
    val encoding: RequestEncoding = RequestEncoding.JSON,
    var headers: HashMap<String, String>? = hashMapOf(),
    val httpBody: Any? = null,
    var retryCount: Int = 0
) {
    /**
     * Time allowed for each phase of the call.
     */
    open val timeoutSeconds: Long
        get() = DEFAULT_TIMEOUT_SECONDS

    companion object {
        private const val DEFAULT_TIMEOUT_SECONDS = 30L
    }
}
