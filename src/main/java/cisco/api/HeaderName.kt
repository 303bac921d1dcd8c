/*
 * Header names used when building and rewriting requests.
 */
package cisco.api

internal enum class HeaderName(val value: String) {
    /**
     * Sets the standard Authorization header, which carries both bearer tokens and raw access
     * tokens.
     */
    AUTHENTICATION("Authorization"),
    CONTENT_TYPE("Content-Type"),
    X_AUTH_TOKEN("X-AUTH-TOKEN"),
    X_JWT_ACCESS_TOKEN("X-JWT-ACCESS-TOKEN"),
    X_AUTH_CONTROL("X-Authentication-Control"),
    SESSION_ID("sessionID"),
    SET_COOKIE("Set-Cookie"),
    COOKIE("Cookie"),
    ACCEPT("ACCEPT"),
    ACCEPT_ENCODING("Accept-Encoding"),
    CACHE_CONTROL("Cache-Control"),
    /**
     * The request extensions read and increment this header to count authentication retries.
     */
    RETRY_COUNT("Retry-Count"),
    CONNECTION("Connection");

}
