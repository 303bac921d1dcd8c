/*
 * Ways an ApiRequest body can be encoded, with JSON as the default.
 */
package cisco.api

enum class RequestEncoding {
    URL, JSON, XML;

}
