package cisco.api

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

internal enum class ContentType2(private val value: String) {
    MEDIA_TYPE_DEFAULT("text/plain; charset=utf-8"),
    MEDIA_TYPE_JSON("application/json; charset=utf-8"),
    MEDIA_TYPE_XML("application/xml; charset=utf-8");

    /**
     * Parsed on every read. toMediaType throws if the string is malformed.
     */
    val mediaType: MediaType
        get() = value.toMediaType()

}
