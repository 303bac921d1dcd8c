/*
 * Pinned endpoint for the identity host, which also provides an OAuth2 token URL.
 */
package cisco.api

internal object IdHost : PinnedEndpoint {

    override val host: String = "id.vendor.example"

    override val scheme: UrlScheme
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultScheme(this)

    /**
     * Built once when the object is created, from the HTTPS prefix, the host and the token path.
     */
    val tokenUrl: String = scheme.value + host + "/oauth2/default/v1/token"

    val pins: Array<String>
        get() = PinnedEndpoint.PinnedEndpointDefaults.defaultPins(this)

}
