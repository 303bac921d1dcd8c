/*
 * Marks an Endpoint as certificate-pinned. Its defaults pass scheme and base URL through to
 * Endpoint's defaults and also supply the pins.
 */
package cisco.api

internal interface PinnedEndpoint : Endpoint {

    object PinnedEndpointDefaults {
        fun defaultScheme(endpoint: PinnedEndpoint): UrlScheme = Endpoint.EndpointDefaults.defaultScheme(endpoint)

        /**
         * Every pinned host gets the same single pin, whatever endpoint is passed in.
         */
        fun defaultPins(endpoint: PinnedEndpoint): Array<String> =
            arrayOf("sha256/B+hU8mp8vTiZJ6oEG/7xts0h3RQ4GK2UfcZVqeWH/og=")

        fun defaultBaseUrl(endpoint: PinnedEndpoint): String = Endpoint.EndpointDefaults.defaultBaseUrl(endpoint)

    }
}
