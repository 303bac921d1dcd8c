package cisco.api

/**
 * Used as ApiRequest.encoding, which defaults to JSON.
 */
internal enum class RequestEncoding {
    URL, JSON, XML;

}
