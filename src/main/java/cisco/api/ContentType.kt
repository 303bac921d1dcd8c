package cisco.api

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

/**
 * Content types: plain values for headers and parsed media types for request bodies.
 */
enum class ContentType(val value: String) {
    DEFAULT_ACCEPT_TYPE("*/*"),
    JSON("application/json"),
    FORM_URLENCODED("application/x-www-form-urlencoded"),
    MEDIA_TYPE_DEFAULT("text/plain; charset=utf-8"),
    MEDIA_TYPE_JSON("application/json; charset=utf-8"),
    MEDIA_TYPE_XML("application/xml; charset=utf-8");

    /**
     * Parsed on every read. toMediaType throws if the string is malformed.
     */
    val mediaType: MediaType
        get() = value.toMediaType()

}
