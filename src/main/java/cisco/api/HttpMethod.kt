/*
 * HTTP verbs an ApiRequest can carry, with GET as its default.
 */
package cisco.api

enum class HttpMethod {
    DELETE, GET, HEAD, OPTIONS, PATCH, POST, PUT, TRACE;
}
