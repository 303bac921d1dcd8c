/*
 * Process-wide map of SiteConfig entries keyed by "hostname-siteId". Registering the same pair
 * again replaces the earlier entry.
 */
package cisco.api

internal object SiteRegistry {
    private val sites: MutableMap<String, SiteConfig> = mutableMapOf()

    fun find(hostname: String, siteId: String): SiteConfig? {
        // Example: host a.example with site 7 gives the key "a.example-7".
        return sites["$hostname-$siteId"]
    }

    fun remove(hostname: String, siteId: String) {
        sites.remove("$hostname-$siteId")
    }

    fun register(info: SiteConfig) {
        sites["${info.hostname}-${info.siteId}"] = info
    }

}
