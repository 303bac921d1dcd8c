/*
 * Pinned endpoint for the apix host. Its scheme, pins and base URL all come from the shared
 * PinnedEndpoint defaults.
 */
package cisco.api

internal object ApixHost : PinnedEndpoint {

    override val host: String = "apix.vendor.example"

    override val scheme: UrlScheme
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultScheme(this)

    val pins: Array<String>
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultPins(this)

    val baseUrl: String
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultBaseUrl(this)
}
