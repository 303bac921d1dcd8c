/*
 * Sends a node's read, write and edit calls as HTTP or HTTPS requests. read, write and editData
 * all go through sendRequest. sendRequest turns the HEADERS special parameter into string headers,
 * gets a credential session from obtainSession and builds an ApiRequest against the base URL made
 * from secure, ip and port. It then passes the request to DeviceServices.downloadFile and rewraps
 * the result for the caller's completion. downloadFile and upload build their own POST request and
 * hand it to separate DeviceServices calls, while readSimple always reports NotSupport.
 * obtainSession picks a credential by MAC, using the managing agent's MAC for a Wap, and falls
 * back to fixed login keys for switches or the site session for other nodes.
 */
package driver.channel

import android.util.Log
import cisco.api.HeaderName
import cisco.api.HttpMethod
import cisco.api.RequestEncoding
import app.credential.CredentialManager
import app.credential.CredentialOption
import app.credential.CredentialStore
import app.credential.CredentialType
import app.device.IndirectNode
import app.device.Node
import app.request.ApiRequest
import app.result.Result
import app.util.FileHelper
import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.service.device.DeviceServices
import com.fasterxml.jackson.databind.ObjectMapper
import com.dravifen.CiscoLogger as AppLogger
import device.serial.ContentRules

class RestfulTransport: DriverChannel {
    /**
     * Chooses https over http when buildBaseUrl forms the request URL.
     */
    private var secure: Boolean
    private var ssePort: Int
    private var secureSse: Boolean
    /**
     * Shared CredentialManager instance from which obtainSession reads both device and site
     * credentials.
     */
    private var credentialStore: CredentialManager

    companion object {
        private val TAG = RestfulTransport::class.java.simpleName
        private const val STATUS_CODE_KEY = "statusCode"
        private const val RESPONSE_BODY_KEY = "responseBody"
        private const val RESPONSE_HEADERS_KEY = "responseHeaders"
    }

    /**
     * buildBaseUrl reads ip and port on every request, so values assigned after construction are
     * the ones used, as when TransportFactory sets ip from a management agent.
     */
    constructor(node: Node, ip: String? = null, port: Int = 0, channelId: String? = null, secure: Boolean = true, ssePort: Int = 0, secureSse: Boolean = false): super(ip = ip, port = port, driverProtocol = DriverProtocol.RESTFUL, channelId = channelId, node = node) {
        this.secure = secure
        this.ssePort = ssePort
        this.secureSse = secureSse
        this.credentialStore = CredentialManager.getInstance()
        this.secure = secure
        this.ssePort = ssePort
        this.secureSse = secureSse
    }

    /**
     * Returns an empty map when the parameters are null or empty, have no HEADERS entry, or that
     * entry converts to an empty map. Otherwise Jackson's convertValue turns the entry into a Map
     * and each value is stringified, so {"X-Count": 5} yields "X-Count" -> "5".
     */
    private fun buildHeaders(specialParameters: MutableMap<SpecialParameter, Any?>?) : HashMap<String, String> {
        val headers = HashMap<String, String>()

        if (specialParameters?.isNotEmpty() == true && specialParameters.containsKey(SpecialParameter.HEADERS)) {
            // convertValue is given the raw Map class, so the key and value types must be asserted
            // by an unchecked cast.
            @Suppress("UNCHECKED_CAST")
            val h = ObjectMapper().convertValue(specialParameters[SpecialParameter.HEADERS], Map::class.java) as MutableMap<String, Any>?
            h?.let {
                if (it.isNotEmpty()) {
                    for ((key, value) in h) {
                        headers[key] = value.toString()
                    }
                }
            }
        }

        return headers
    }

    // A Wap's credentials belong to the AP that manages it.
    private val parentNode: Node?
        get() = (node as? IndirectNode)?.mgmtAgent

    private fun buildBaseUrl() : String {
        return "${if (secure) "https" else "http"}://${ip}:${port}"
    }

    /**
     * Returns null when the node has no networkId or no usable MAC; sendRequest turns that null
     * into an InvalidCredential failure. A device credential keyed by MAC, node type and networkId
     * is returned as it is when it already has the required credentials.
     */
    private fun obtainSession() : CredentialStore? {
        val networkId = node.networkId
        if (networkId.isNullOrEmpty()) {
            AppLogger.LogCore.logError(TAG,"The node does not have sideId")
            return null
        }

        var mac: String? = node.mac
        // Only a Wap whose parentNode resolves, which needs an IndirectNode with a mgmtAgent,
        // swaps in the agent's MAC; otherwise the Wap keeps its own MAC.
        if (node.type == NodeType.Wap) {
            val parent = parentNode
            if (parent != null) {
                mac = parent.mac
            }
        }

        if (mac.isNullOrEmpty()) {
            AppLogger.LogCore.logError(TAG, "The node does not have mac")
            return null
        }

        val session = this.credentialStore.getDeviceCredential(mac, node.type, networkId)
        if (session.hasRequiredCredentials()) {
            return session
        }

        // A switch missing credentials still gets its own device session back, after the UserName
        // and Password options are set from the ContentRules.LoginKeysHolder keys; no site lookup
        // happens.
        if (node.type == NodeType.Switch) {
            session.setCredential(ContentRules.LoginKeysHolder.userNameKey, CredentialOption.UserName)
            session.setCredential(ContentRules.LoginKeysHolder.passwordKey, CredentialOption.Password)
            return session
        } else {
            // Non-switch nodes without complete device credentials fall back to the site-wide
            // Session credential for the same networkId, and an invalid one yields null.
            val siteSession = this.credentialStore.getSiteCredential(networkId, CredentialType.Session)
            if (!siteSession.isValid()) {
                AppLogger.LogCore.logDebug(TAG,"The site crendeital do not exist.")
                return null
            }
            return siteSession
        }
    }

    /**
     * Maps CREATE to POST, DELETE to DELETE, MERGE to PATCH and REPLACE to PUT; null or any other
     * operation throws NotSupport, which editData catches.
     */
    private fun toHttpMethod(operation: EditOperation?): HttpMethod {
        when (operation) {
            EditOperation.CREATE -> return HttpMethod.POST
            EditOperation.DELETE -> return HttpMethod.DELETE
            EditOperation.MERGE -> return HttpMethod.PATCH
            EditOperation.REPLACE -> return HttpMethod.PUT
            else -> throw DeviceDriverError.NotSupport.exception
        }
    }

    /**
     * No request is sent when obtainSession returns null; the completion receives
     * InvalidCredential at once.
     */
    private fun sendRequest(method: HttpMethod, path: String?, body: String?, specialParameters: MutableMap<SpecialParameter, Any?>?, completion: (result: Result<String, Exception>) -> Unit) {
        val headers = buildHeaders(specialParameters)
        val session = obtainSession()

        if (session == null) {
            completion(Result.factory.failure(DeviceDriverError.InvalidCredential.exception))
            return
        }

        val apiRequest = ApiRequest(ip, session, node, method, path, null, buildBaseUrl(), RequestEncoding.JSON, headers, body)

        // A null path leaves the request's headers exactly as built. A login path only has each
        // '#' escaped, so "/System.xml?action=login#a" becomes "/System.xml?action=login%23a" and
        // no session ID is attached; any other path gets the SessionId credential as a header when
        // one exists.
        path?.let {
            if (it.contains("/System.xml?action=login")) {
                apiRequest.path = it.replace("#", "%23")
            } else {
                val sessionId = session.getCredential(CredentialOption.SessionId)
                // buildHeaders always returns a map, so this is the same map, now extended with
                // the session header.
                val newHeaders = if (headers != null) headers else HashMap()

                if (sessionId != null) {
                    newHeaders[HeaderName.SESSION_ID.value] = sessionId
                }

                apiRequest.headers = newHeaders
            }
        }

        // Every verb from sendRequest, GET included, is carried out by
        // DeviceServices.downloadFile; the success value or failure error is copied into a fresh
        // Result for the caller.
        DeviceServices.instance.downloadFile(apiRequest) {
            completion(
                when (it) {
                    is Result.Success -> {
                        Result.factory.success(it.successValue)
                    }
                    is Result.Failure -> Result.factory.failure(it.failureError)
                }
            )
        }
    }

    /**
     * Always a POST to the given path. The file is fetched only when the node has both pid and
     * mac, otherwise the completion gets NotSupport.
     */
    override fun downloadFile(
        fileName: String,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    ) {
        val headers = buildHeaders(specialParameters)
        val apiRequest = ApiRequest(ip, obtainSession(), node, HttpMethod.POST, path, null, buildBaseUrl(), RequestEncoding.JSON, headers)

        val pid = node.pid
        val mac = node.mac

        if (pid != null && mac != null) {
            DeviceServices.instance.downloadDeviceFile(fileName, apiRequest, completion)
        } else {
            AppLogger.LogCore.logInfo(TAG, "pid or mac is null")
            completion(Result.factory.failure(DeviceDriverError.NotSupport.exception))
        }
    }

    /**
     * The operation is translated before any request is built, so an unsupported operation is
     * logged and reported through the completion without network traffic.
     */
    override fun editData(
        operation: EditOperation?,
        data: String?,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    ) {
        val httpMethod: HttpMethod

        try {
            httpMethod = toHttpMethod(operation)
        } catch (e: Exception) {
            Log.e(TAG, "Translate http method failed, ", e)
            completion(Result.factory.failure(e))
            return
        }

        sendRequest(httpMethod, path, data, specialParameters, completion)
    }

    /**
     * Sends a GET with no body.
     */
    override fun read(
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    ) {
        sendRequest(HttpMethod.GET, path, null, specialParameters, completion)
    }

    /**
     * Always fails with NotSupport.
     */
    override fun readSimple(
        type: PathType?,
        path: String?,
        completion: (result: Result<String, Exception>) -> Unit
    ) {
        completion(Result.factory.failure(DeviceDriverError.NotSupport.exception))
    }

    /**
     * Sends data as the body of a POST.
     */
    override fun write(
        data: String?,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    ) {
        sendRequest(HttpMethod.POST, path, data, specialParameters, completion)
    }

    /**
     * Upload needs FileHelper to build a multipart body from specialParameters; when it returns
     * null the completion gets NotSupport and nothing is sent.
     */
    override fun upload(
        file: String?,
        type: PathType?,
        path: String?,
        specialParameters: MutableMap<SpecialParameter, Any?>?,
        completion: (result: Result<String, Exception>) -> Unit
    ) {
        val headers = buildHeaders(specialParameters)
        val apiRequest = ApiRequest(ip, obtainSession(), node, HttpMethod.POST, path, null, buildBaseUrl(), RequestEncoding.JSON, headers)
        val multipartBody = FileHelper.buildMultipartBody(specialParameters)

        if (multipartBody != null) {
            DeviceServices.instance.uploadMultipartFile(multipartBody, apiRequest, completion)
        } else {
            AppLogger.LogCore.logInfo(TAG, "not support upload with format other than multipartFormData yet! Please follow the format")
            completion(Result.factory.failure(DeviceDriverError.NotSupport.exception))
        }
    }
}
