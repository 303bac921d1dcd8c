/*
 * Pinned endpoint for the dl host, which takes its HTTPS scheme and certificate pins from the
 * shared defaults.
 */
package cisco.api

internal object DlHost : PinnedEndpoint  {

    override val host: String = "dl.vendor.example"

    override val scheme: UrlScheme
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultScheme(this)

    val pins: Array<String>
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultPins(this)
}
