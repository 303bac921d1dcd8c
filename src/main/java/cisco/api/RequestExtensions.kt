/*
 * Helpers for OkHttp requests that return rebuilt copies with an Authorization or Retry-Count
 * header. Calling header() replaces any existing value.
 */
package cisco.api

import okhttp3.Request

fun Request.getRetryCount(): Int {
    // A missing or non-numeric header counts as zero.
    return this.header(HeaderName.RETRY_COUNT.value)?.toIntOrNull() ?: 0
}

fun Request.withBearerToken(jwkToken : String): Request {
    return this.newBuilder()
        .header(HeaderName.AUTHENTICATION.value, "Bearer $jwkToken")
        .build()
}

/**
 * Sets the raw token with no Bearer prefix.
 */
internal fun Request.withAccessToken(token: AccessTokenHolder): Request {
    return this.newBuilder()
        .header(HeaderName.AUTHENTICATION.value, token.accessToken)
        .build()
}

fun Request.incrementRetryCount(): Request {
    return this.newBuilder().header(
        HeaderName.RETRY_COUNT.value,
        (getRetryCount() + 1).toString()
    ).build()
}
