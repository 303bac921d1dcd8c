package cisco.api

/**
 * The defaults give a JSON-encoded GET with empty headers and no path.
 */
internal open class ApiRequest(
    val method: HttpMethod = HttpMethod.GET,
    var path: String? = null,
    val parameters: Map<String, Any>? = null,
    val baseURL: String? = null,
    val encoding: RequestEncoding = RequestEncoding.JSON,
    var headers: HashMap<String, String>? = hashMapOf(),
    val httpBody: Any? = null,
    var retryCount: Int = 0
) {

}
