/*
 * Sends HTTP requests and file downloads for registered sites, and stores each host's certificate
 * in a file. Callers turn a ReadableMap into a NetworkRequestImpl with buildEndpointFromParams.
 * request and downloadFile then look up the SiteConfig by host and siteId, copy the site's port
 * into the endpoint, and build the OkHttp request from it. Request results arrive through a Result
 * completion callback, and download progress through an RxJava Observable. createApiClient reads
 * the per-host certificate file written by saveCertDataToFile, and every cert helper resolves its
 * path through getCertFile so they agree on the location.
 */
package com.beltaro.dal.dataService.network

import android.content.Context
import app.result.Result
import cisco.api.SiteConfig
import cisco.api.SiteRegistry
import com.beltaro.common.errorhandler.error.network.NetworkError
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger as Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.URI
import java.security.cert.CertPathBuilderException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertStoreException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * All members live in the companion object, so callers use them without an instance.
 */
class DataServiceClient {
    companion object {
        val tag: String = DataService::class.java.simpleName

        /**
         * Routes messages to Logger.logCore under tag; the HTTP logging interceptor below uses it
         * as its sink.
         */
        private fun logDebug(message: String) {
            Logger.logCore.logDebug(tag, message)
        }

        /**
         * Create Api Client for site
         * @param context Context
         * @param info SiteConfig
         * @param ignoreCert Ignore the check for cert
         * @return OkHttpClient?
         */
        fun createApiClient(
            context: Context,
            info: SiteConfig,
            ignoreCert: Boolean = false
        ): OkHttpClient? {
            val hostname = info.hostname
            // The BASIC level logs the request and response lines. This interceptor is added to
            // the builder in the ignoreCert branch.
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                logDebug(message)
            }
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
            // The `return null` in the else branch exits createApiClient directly, so a missing
            // certificate gives the caller no client.
            return if (!ignoreCert) {
                // Returns null when the cert file cannot be opened, for example when none was
                // saved for this hostname, which selects the warning branch.
                val certDataStream = loadCertDataFromFile(context, hostname)
                if (certDataStream != null) {
                    SecureHttpClients.createClient(certDataStream, info)
                } else {
                    val logMessage =
                        "Can not load cert data from local file for hostname:$hostname"
                    Logger.logCore.logWarning(javaClass.simpleName, logMessage)
                    return null
                }
            } else {
                // Accepts the MODERN_TLS and COMPATIBLE_TLS connection specs and uses the
                // trust-all socket factory and trust manager from SecureHttpClients for TLS.
                OkHttpClient.Builder()
                    .connectionSpecs(
                        listOf(
                            ConnectionSpec.MODERN_TLS,
                            ConnectionSpec.COMPATIBLE_TLS
                        )
                    )
                    .addInterceptor(loggingInterceptor)
                    .sslSocketFactory(
                        SecureHttpClients.trustAllSocketFactory(),
                        SecureHttpClients.TrustAllManager()
                    )
                    .build()
            }
        }

        /**
         * Send the request for the endpoint
         * @param endpoint the request endpoint, for detail see NetworkRequestImpl.kt
         * @param completion result
         */
        fun request(endpoint: NetworkRequestImpl, completion: (Result<String, Exception>) -> Unit) {
            // A missing SiteConfig and a SiteConfig without an httpClient both end in a
            // NetworkError.Unknown failure.
            val siteConfig = SiteRegistry.find(endpoint.host, endpoint.siteId)
            // Overwrites the port on the caller's endpoint object. This must run before
            // buildRequest, because the URL is built from endpoint.port.
            siteConfig?.port?.let {
                endpoint.port = it
            }
            val okHttpClient = siteConfig?.httpClient
            if (okHttpClient == null) {
                Logger.logCore.logDebug(javaClass.simpleName, "request okHttpClient create failed")
                completion(Result.failure(NetworkError.Unknown.exception))
                return
            }
            val request = buildRequest(endpoint)
            // enqueue returns at once, and RequestCallback calls completion later on an OkHttp
            // dispatcher thread, not the caller's thread.
            okHttpClient.newCall(request).enqueue(RequestCallback(completion))
        }

        /**
         * Download file from server
         * @param endpoint the request endpoint, for detail see NetworkRequestImpl.kt
         * @return Progress of download file
         */
        fun downloadFile(
            endpoint: NetworkRequestImpl,
            destinationFile: File,
            completion: (Result<String, Exception>) -> Unit
        ): Observable<Int> {
            // The Observable is cold, so nothing is fetched until subscription, and each new
            // subscription downloads again and rewrites destinationFile. The blocking work runs on
            // whatever scheduler it is subscribed on.
            return Observable.create<Int> { emitter: ObservableEmitter<Int> ->

                downloadToFile(endpoint, completion, destinationFile, emitter)
            }
        }


        /**
         * Handle download process
         * @param endpoint the request endpoint, for detail see NetworkRequestImpl.kt
         */
        private fun downloadToFile(
            endpoint: NetworkRequestImpl,
            completion: (Result<String, Exception>) -> Unit,
            destinationFile: File,
            emitter: ObservableEmitter<Int>
        ) {
            // Uses the same site lookup as request, but reports failure through the emitter
            // instead of a completion callback.
            val siteConfig = SiteRegistry.find(endpoint.host, endpoint.siteId)
            siteConfig?.port?.let {
                endpoint.port = it
            }
            val okHttpClient = siteConfig?.httpClient
            if (okHttpClient == null) {
                Logger.logCore.logDebug(javaClass.simpleName, "download okHttpClient create failed")
                emitter.onError(NetworkError.Unknown.exception)
                return
            }
            val request = buildRequest(endpoint)
            // execute() blocks until headers arrive, and use closes the response afterwards.
            // Exceptions thrown here, including the body!! assertion, are routed by
            // Observable.create to onError.
            okHttpClient.newCall(request).execute().use { response ->
            val responseBody = response.body!!
            if (response.isSuccessful) {
                // contentLength() is -1 when the length is unknown. In that case progress stays 0
                // during the loop and only the final 100 is emitted.
                val totalBytes = responseBody.contentLength()
                val logMessage = "download response body length is $totalBytes"
                Logger.logCore.logInfo(javaClass.simpleName, logMessage)
                val inputStream = responseBody.byteStream()
                // Opening a FileOutputStream truncates any existing file at this path.
                val outputStream = FileOutputStream(destinationFile)

                outputStream.use { output ->
                    val buffer = ByteArray(8192)
                    // read returns -1 at end of stream, so the loop writes chunks of up to 8192
                    // bytes until then.
                    var bytes = inputStream.read(buffer)
                    var downloadBytes = 0.0
                    var oldProgress = 0
                    while (bytes >= 0) {
                        output.write(buffer, 0, bytes)
                        downloadBytes += bytes
                        bytes = inputStream.read(buffer)
                        // Progress is computed after the next read but counts only bytes already
                        // written. Example: totalBytes 20000 gives 40 after 8192 bytes, 81 after
                        // 16384 and 100 after 20000. downloadBytes is a Double, so multiplying by
                        // 100 cannot overflow.
                        val progress = if (totalBytes > 0) ((downloadBytes * 100) / totalBytes).toInt() else 0
                        // Report only whole-percent steps, and always the final 100
                        if (progress - oldProgress >= 1 || progress == 100) {
                            emitter.onNext(progress)
                            oldProgress = progress
                        }
                    }
                    // Ensures that subscribers always see 100, even when the length was unknown or
                    // truncation left the last value below 100.
                    if (oldProgress < 100) emitter.onNext(100)
                }
                val logMessage2 = "download file from ${endpoint.path} succeed"
                Logger.logCore.logInfo(InputStream::class.java.simpleName, logMessage2)
                destinationFile.length()
                // Completes only after the use block has closed the output file.
                emitter.onComplete()
            } else {
                val logMessage =
                    "download file from ${endpoint.path} failed with empty response"
                Logger.logCore.logError(javaClass.simpleName, logMessage)
                emitter.onError(NetworkError.Unknown.exception)
            }
            }
        }

        /**
         * Build the OkHttp request for the endpoint
         */
        fun buildRequest(endpoint: NetworkRequestImpl): Request {
            val url = endpoint.baseUrl + ":" + endpoint.port + endpoint.path

            // OkHttp's method() throws IllegalArgumentException when a body is given for GET or
            // HEAD, or is missing for methods such as POST or PUT.
            val builder = Request.Builder().url(url).method(endpoint.method.name, endpoint.body)
            // headers() replaces every header set on the builder with the endpoint's headers.
            endpoint.headers?.let { builder.headers(it) }
            return builder.build()
        }

        /**
         * Build the endpoint from the request params
         * @param params the request params of type ReadableMap, for detail see NetworkRequestImpl.kt
         * @return the endpoint, or null when hostname or siteId is missing
         */
        fun buildEndpointFromParams(params: ReadableMap): NetworkRequestImpl? {
            // Check hostname validation
            val hostname = getHostname(params)
            // hostname is null when the BaseUrl key is absent or its value is null.
            if (hostname == null) {
                val logMessage =
                    "data service buildEndpointFromParams hostname not found for params:$params"
                Logger.logCore.logWarning(javaClass.simpleName, logMessage)
                return null
            }
            // Only the presence of siteId is checked here; NetworkRequestImpl.parse handles every
            // other field.
            val siteId = params.getString(NetworkRequestImpl.RequestParamKey.SiteId.key)
            if (siteId == null) {
                val logMessage =
                    "data service buildEndpointFromParams siteId not found for params:$params"
                Logger.logCore.logWarning(javaClass.simpleName, logMessage)
                return null
            }
            return NetworkRequestImpl.parse(params)
        }

        /**
         * get hostname from ReadableMap
         */
        fun getHostname(params: ReadableMap): String? {
            // URI.create and toURL throw on a malformed or non-absolute URL. Those exceptions
            // reach the caller instead of producing null.
            return if (params.hasKey(NetworkRequestImpl.RequestParamKey.BaseUrl.key)) {
                val url = params.getString(NetworkRequestImpl.RequestParamKey.BaseUrl.key)
                    ?.let { URI.create(it).toURL() }
                url?.host
            } else {
                null
            }
        }

        /**
         * Save server cert data in local path
         * @param context Context
         * @param hostname String
         * @param data Data
         * @return File path
         */
        fun saveCertDataToFile(context: Context, hostname: String, data: ByteArray): String? {
            // Writing overwrites any earlier cert for the same hostname. The result is the
            // absolute path, or null if the write fails.
            val file = getCertFile(context, hostname)

            return try {
                FileOutputStream(file).use { fos ->
                    fos.write(data)
                }
                file.absolutePath
            } catch (error: Exception) {
                val logMessage = "saveCertDataToFile " + error.message
                Logger.logCore.logWarning(javaClass.simpleName, logMessage)
                null
            }
        }
        /**
         * Read cert data bytes from local file
         * @param context Context
         * @param hostname String
         * @return the input stream of the cert file, or null on failure
         */
        fun loadCertDataFromFile(context: Context, hostname: String): InputStream? {
            // The caller takes ownership of the open stream; createApiClient hands it to
            // SecureHttpClients.createClient.
            val file = getCertFile(context, hostname)
            return try {
                file.inputStream()
            } catch (error: Exception) {
                val logMessage = "loadCertDataFromFile " + error.message
                Logger.logCore.logWarning(javaClass.simpleName, logMessage)
                null
            }
        }

        /**
         * Get cert file path
         * @param context Context
         * @param hostname String
         * @return File path, or null when the file does not exist
         */
        fun getCertFilePath(context: Context, hostname: String): String? {
            // Checks only that the file exists, not what it contains.
            val certFile = getCertFile(context, hostname)
            return if (certFile.exists()) {
                val logMessage = "getCertFilePathExists $hostname cert file exists"
                Logger.logCore.logDebug(javaClass.simpleName, logMessage)
                certFile.absolutePath
            } else {
                val logMessage = "getCertFilePathExists $hostname cert file not exists"
                Logger.logCore.logDebug(javaClass.simpleName, logMessage)
                null
            }
        }

        /**
         * Get cert file object of path
         * @param context Context
         * @param hostname String
         * @return File
         */
        fun getCertFile(context: Context, hostname: String): File {
            // Each hostname maps to one file, "cert_<hostname>.der", in the app's private files
            // directory. Every save, load, lookup and delete goes through here.
            return File(context.filesDir, "cert_${hostname}.der")
        }

        /**
         * Delete cert file
         * @param context Context
         * @param hostname String
         * @return Boolean
         */
        fun deleteCertFile(context: Context, hostname: String): Boolean {
            val certFile = getCertFile(context, hostname)
            return try {
                // File.delete returns false when the file is absent or cannot be removed; the
                // catch handles exceptions such as SecurityException.
                certFile.delete()
            } catch (error: Exception) {
                val logMessage = "deleteCertFile " + error.message
                Logger.logCore.logWarning(javaClass.simpleName, logMessage)
                false
            }

        }

        /**
         * Handle the request error
         * @param error the exception
         * @param completion result
         */
        fun handleRequestError(error: IOException, completion: (Result<String, Exception>) -> Unit) {
            // Only the direct cause of the handshake failure is inspected. Certificate-path causes
            // map to InvalidCertFile, ConnectException maps to NetworkRequestTimeOut, and any
            // other IOException is passed through unchanged.
            if (error is SSLHandshakeException && (
                    error.cause is CertificateException
                            || error.cause is CertPathValidatorException
                            || error.cause is CertStoreException
                            || error.cause is CertPathBuilderException
                    )
            ) {
                completion(Result.failure(NetworkError.InvalidCertFile.exception))
            } else if (error is ConnectException) {
                completion(Result.failure(NetworkError.NetworkRequestTimeOut.exception))
            } else {
                completion(Result.failure(error))
            }
        }

        /**
         * Response handler for the request
         * @property completion result
         */
        class RequestCallback(private val completion: (Result<String, Exception>) -> Unit) :
            Callback {
            /**
             * On Failure handler
             * @param call Call
             * @param e IOException
             */
            override fun onFailure(call: Call, e: IOException) {
                // Every transport-level failure, such as DNS, connect or TLS errors, is logged and
                // then classified by handleRequestError.
                val logMessage = "request error: $e"
                Logger.logCore.logDebug(javaClass.simpleName, logMessage)
                handleRequestError(e, completion)
            }

            /**
             * On response handler
             * @param call Call
             * @param response Response
             */
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return, because use
                // is inline and its finally block still runs.
                response.use {
                    // On a non-2xx status the whole body is read as a string, and
                    // NetworkError.fromResponse builds the error from the code, a fixed label and
                    // that body.
                    if (!response.isSuccessful) {
                        val code = response.code
                        val message = response.message
                        val body = response.body!!.string()
                        val logMessage = "error code: $code message:$message body size:" + body.length
                        Logger.logCore.logDebug(javaClass.simpleName, logMessage)
                        completion(
                            Result.failure(
                                NetworkError.fromResponse(
                                    code,
                                    "FailedRequest",
                                    body
                                )
                            )
                        )
                        return
                    }

                    // string() can throw IOException while the body is read. The catch turns that
                    // into a failure result instead of letting it escape into OkHttp.
                    try {
                        val data = response.body!!.string()
                        completion(Result.success(data))
                    } catch (error: Exception) {
                        completion(Result.failure(error))
                    }
                }
            }
        }
    }
}
