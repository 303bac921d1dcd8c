/*
 * Holds the single Cache-Control header value, which asks for no caching.
 */
package cisco.api

internal enum class CacheControl(val value: String) {
    NO_CACHE("no-cache");


}
