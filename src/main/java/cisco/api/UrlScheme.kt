/*
 * URL scheme prefixes that include the separator and are joined directly before a host.
 */
package cisco.api

internal enum class UrlScheme(val value: String) {
    HTTPS("https://");


}
