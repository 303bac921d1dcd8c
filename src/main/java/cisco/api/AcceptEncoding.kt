/*
 * Holds the single Accept-Encoding header value, offering gzip, deflate and br.
 */
package cisco.api

internal enum class AcceptEncoding(val value: String) {
    DEFAULT_TYPE("gzip, deflate, br");


}
