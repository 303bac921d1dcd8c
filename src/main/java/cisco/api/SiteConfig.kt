/*
 * Settings for one site, with the port defaulting to 443, plus two optional HTTP clients.
 */
package cisco.api

import okhttp3.OkHttpClient

class SiteConfig(val siteId: String, val hostname: String, var port:String = "443") {
    var httpClient: OkHttpClient? = null
    var retryClient: OkHttpClient? = null
}
