/*
 * Extends the base API request with per-device credentials, so it can build the HTTP headers and
 * choose a timeout from the path. buildHeaders adds default Accept, Accept-Encoding and
 * Cache-Control entries unless the request's own headers already name them. It then copies those
 * headers and adds Basic authentication from the stored user name and password. The timeout is
 * long only for paths that isFileTransfer recognises as file uploads or downloads.
 */
package app.request

import app.credential.CredentialOption
import app.credential.CredentialStore
import app.device.Node
import cisco.api.AcceptEncoding
import cisco.api.ApiRequest as BaseApiRequest
import cisco.api.CacheControl
import cisco.api.ContentType
import cisco.api.HeaderName
import cisco.api.HttpMethod
import cisco.api.RequestEncoding
import com.beltaro.common.utility.extension.encodedBase64
import com.dravifen.CiscoLogger as ReactNativeLogger
import okhttp3.Headers

class ApiRequest (
    private val ipAddress: String?,
    val deviceCredential: CredentialStore?,
    val node: Node,
    method: HttpMethod = HttpMethod.GET,
    path: String? = null,
    parameters: Map<String, Any?>? = null,
    baseURL: String? = null,
    encoding: RequestEncoding = RequestEncoding.JSON,
    headers: HashMap<String, String>? = HashMap<String, String>(),
    httpBody: Any? = null,
    retryCount: Int = 0

) : BaseApiRequest (
    method, path, parameters, baseURL, encoding, headers, httpBody, retryCount) {


    /**
     * Returns null when there is no credential store or the headers map is null; otherwise the
     * result always holds an authentication entry.
     */
    fun  buildHeaders(): Headers? {
        deviceCredential ?: return null
        headers?.let {
            it -> val headersBuilder: Headers.Builder = Headers.Builder()

            if (!headers!!.containsKey(HeaderName.ACCEPT.value)) {
                headersBuilder.add(HeaderName.ACCEPT.value, ContentType.DEFAULT_ACCEPT_TYPE.value)
            }

            if (!headers!!.containsKey(HeaderName.ACCEPT_ENCODING.value)) {
                headersBuilder.add(HeaderName.ACCEPT_ENCODING.value, AcceptEncoding.DEFAULT_TYPE.value)
            }

            if (!headers!!.containsKey(HeaderName.CACHE_CONTROL.value)) {
                headersBuilder.add(HeaderName.CACHE_CONTROL.value, CacheControl.NO_CACHE.value)
            }

            // Setting replaces any same-named entry already in the builder, so the request's own
            // values win.
            for ((key, value) in headers!!) {
                // The authentication value is a credential and is masked in the log
                ReactNativeLogger.logDebug(ApiRequest::class.java.simpleName, "Header:$key=${if (key.equals(HeaderName.AUTHENTICATION.value, ignoreCase = true)) "***" else value}")
                headersBuilder[key] = value
            }

            // For user admin and password pw this is "Basic " followed by the Base64 of
            // "admin:pw".
            val authenticationString = "Basic " +  (deviceCredential.getCredential(CredentialOption.UserName) +":" +  deviceCredential.getCredential(CredentialOption.Password)).encodedBase64()
            // An authentication header already in the request is kept, and the stored credential
            // is then ignored.
            if (!headers!!.containsKey(HeaderName.AUTHENTICATION.value)) {
                headersBuilder.add(HeaderName.AUTHENTICATION.value, authenticationString)
            }

            return headersBuilder.build()

        }

        return null
    }

    override val timeoutSeconds: Long
        get()
            = if (isFileTransfer) FILE_TRANSFER_TIMEOUT_SECONDS else NON_FILE_TRANSFER_TIMEOUT_SECONDS



    val isFileTransfer: Boolean
        get() {
            // A null path counts as no transfer; matching is by prefix, so extra query text still
            // matches.
            return path?.let {
                path ->
                path.startsWith("/http_uploadfile?action=8&filename=") ||
                        path.startsWith("/screens/base/http_file_download_frame.html") ||
                        path.startsWith("/restconf/operations/ciscosb-file:file-upload")
            }?: false
        }

    companion object {
        private const val NON_FILE_TRANSFER_TIMEOUT_SECONDS = 30L
        /**
         * File transfers get 20 times the normal 30 seconds, which is 600 seconds.
         */
        private const val FILE_TRANSFER_TIMEOUT_SECONDS = NON_FILE_TRANSFER_TIMEOUT_SECONDS * 20
    }

}
