/*
 * Pinned endpoint for the download-ssc host, which takes its HTTPS scheme and certificate pins
 * from the shared defaults.
 */
package cisco.api

internal object DownloadSscHost : PinnedEndpoint {

    override val host: String = "download-ssc.vendor.example"

    override val scheme: UrlScheme
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultScheme(this)

    val pins: Array<String>
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultPins(this)
}
