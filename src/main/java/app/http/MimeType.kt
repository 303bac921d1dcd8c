package app.http

/**
 * Content types that device replies are told apart by.
 */
enum class MimeType(val value: String) {
    XML("text/xml")
}
