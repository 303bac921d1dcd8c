/*
 * Pairs a host with a URL scheme, and its defaults supply HTTPS and a base URL.
 */
package cisco.api

internal interface Endpoint {

    val host: String

    val scheme: UrlScheme

    object EndpointDefaults {
        fun defaultScheme(endpoint: Endpoint): UrlScheme = UrlScheme.HTTPS
        fun defaultBaseUrl(endpoint: Endpoint): String {
            return endpoint.scheme.value + endpoint.host
        }
    }
}
