/*
 * Sends HTTP requests through OkHttp, either to an ApiRequest endpoint (base URL plus path) or to
 * a plain URL, and reports each outcome as a Result passed to a completion lambda. File downloads
 * instead return an RxJava Observable that emits whole-number percentages of progress. The
 * download runs synchronously on the thread that subscribes. The other entry points enqueue the
 * call, so their completion lambda runs on OkHttp's dispatcher thread, not on the caller's thread.
 * Each asynchronous path has its own private Callback, and all of them use errorMessage when
 * turning a non-2xx status into a NetworkError.
 */
package app.network

import com.beltaro.common.errorhandler.error.network.NetworkError
import com.beltaro.dal.dataService.network.SecureHttpClients
import com.dravifen.CiscoLogger as NativeLogger
import cisco.api.ApiRequest
import cisco.api.ContentType
import cisco.api.HttpMethod
import cisco.api.RequestEncoding
import app.result.Result
import device.serial.DownloadFiles
import io.reactivex.rxjava3.core.ObservableEmitter as RxEmitter
import io.reactivex.rxjava3.core.Observable as RxObservable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.URI
import java.net.URL

class HttpRequester {

    /**
     * Shared by all three callbacks as the generic text passed to NetworkError.fromResponse,
     * alongside the server's own status message.
     */
    val errorMessage = "Failed Request"

    /**
     * Blocks on execute(), so it must run inside the Observable's subscribe lambda. An IOException
     * thrown here leaves that lambda, and RxJava's create then delivers it to the subscriber as
     * onError.
     */
    @Throws(IOException::class)
    private fun streamDownload(
        endPoint: ApiRequest,
        headers: Headers?,
        client: OkHttpClient,
        requester: HttpRequester,
        destinationFile: File,
        targetFileName: String,
        emitter: RxEmitter<in Int>
    ) {
        // baseURL and path are joined exactly as given, with no separator added. A malformed
        // result makes URI.create throw IllegalArgumentException.
        val url: URL = URI.create(endPoint.baseURL + endPoint.path).toURL()
        val builder: Request.Builder = Request.Builder()
        headers?.let {
            builder.headers(headers)
        }
        val request = builder
            .url(url)
            .build()
        val response = client.newCall(request).execute()
        val body = response.body!!
        // Closes the response on every branch, including the error branch where the body is never
        // read.
        response.use {

        if (response.isSuccessful) {
            val fileSize = body.contentLength()
            NativeLogger.logVerbose(
                HttpRequester::class.java.simpleName,
                "response body length is $fileSize"
            )
            val downloadStream = body.byteStream()
            destinationFile.outputStream().use { outStream ->
                val byteArray = ByteArray(8192)
                var progress = 0
                var numBytesRead = downloadStream.read(byteArray)
                var totalBytesCount = 0.0
                while (numBytesRead >= 0) {
                    outStream.write(byteArray, 0, numBytesRead)
                    totalBytesCount += numBytesRead
                    numBytesRead = downloadStream.read(byteArray)
                    // totalBytesCount is a Double, so 100 * total is computed in floating point.
                    // Example with fileSize 1,000,000: after 8,192 bytes this gives 0.8192,
                    // truncated to 0, and nothing is emitted. After 16,384 bytes it gives 1.6,
                    // truncated to 1, so 1 is emitted.
                    val percent = (100 * totalBytesCount / fileSize).toInt()
                    val diff = percent - progress
                    // A percentage is emitted only when it has risen by at least one point. When
                    // the length is accurate, that means at most 100 onNext calls. A large read
                    // can skip values, for example going from 1 straight to 3.
                    if (diff >= 1) {
                        // throttle, limit flooding UI here
                        progress = percent
                        emitter.onNext(progress)
                    }
                }
            }
            val progressMessage =
                "download progress $targetFileName " + fileSize + " " + destinationFile.length()
            NativeLogger.logInfo(
                InputStream::class.java.simpleName,
                progressMessage
            )
            destinationFile.length()
            NativeLogger.logVerbose(
                InputStream::class.java.simpleName,
                "download succeed"
            )
            // Runs after use() has closed the output stream, so the file is fully flushed by the
            // time subscribers see completion.
            emitter.onComplete()
        } else {
            NativeLogger.logError(
                HttpRequester::class.java.simpleName,
                "download failed"
            )
            // The destination file is opened only in the success branch, so a failed status leaves
            // any existing file untouched.
            emitter.onError(NetworkError.Unknown.exception)
        }
        }
    }

    /**
     * Only JSON and XML get a specific media type. Every other encoding falls back to the default
     * type.
     */
    private fun mediaTypeFor(encoding: RequestEncoding): MediaType {
        return when (encoding) {
            RequestEncoding.JSON -> ContentType.MEDIA_TYPE_JSON.mediaType
            RequestEncoding.XML -> ContentType.MEDIA_TYPE_XML.mediaType
            else -> ContentType.MEDIA_TYPE_DEFAULT.mediaType
        }
    }

    /**
     * The file path is resolved as soon as download is called, but no request is made until
     * subscription. Each subscriber triggers a new request, and File.outputStream() truncates and
     * overwrites the same file.
     */
    fun download(
        targetFileName: String,
        headers: Headers?,
        client: OkHttpClient,
        endPoint: ApiRequest
    ): RxObservable<Int> {
        // 1. prepare file reference
        val file = DownloadFiles.instance.resolveFile(targetFileName)
        // 2. return lambda as observable
        return RxObservable.create { emitter ->
            streamDownload(
                endPoint,
                headers,
                client,
                this@HttpRequester,
                file,
                targetFileName,
                emitter
            )
        }
    }

    /**
     * Only POST, PUT, PATCH and DELETE get a body. Any other method leaves the builder on OkHttp's
     * default GET.
     */
    fun sendWithClient(
        headers: Headers?,
        client: OkHttpClient,
        endPoint: ApiRequest,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val urlString = endPoint.baseURL + endPoint.path
        val builder: Request.Builder = Request.Builder().url(urlString)
        headers?.let {
            builder.headers(headers)
        }

        if (endPoint.method == HttpMethod.POST || endPoint.method == HttpMethod.PUT
            || endPoint.method == HttpMethod.PATCH || endPoint.method == HttpMethod.DELETE
        ) {
            // An httpBody that is not a String becomes null. It is then sent as an empty body that
            // still carries the encoding's media type.
            val body = (endPoint.httpBody as? String)

            val mediaType = mediaTypeFor(endPoint.encoding)
            NativeLogger.logDebug(
                HttpRequester::class.java.simpleName,
                "request body: ${body}"
            )
            val requestBody = RequestBody.create(mediaType, body ?: "")
            // Relies on endPoint.method.toString() producing the HTTP verb name that OkHttp
            // expects.
            builder.method(endPoint.method.toString(), requestBody)
        }

        NativeLogger.logDebug(
            HttpRequester::class.java.simpleName,
            "${endPoint.method.toString()} url:${urlString}"
        )

        // Uses CustomClientCallback, so connection failures are reported as timeouts and
        // unauthorized responses are inspected for password ageing.
        client.newCall(builder.build()).enqueue(CustomClientCallback(completion, this))
    }

    /**
     * OkHttp's Request.Builder.method throws IllegalArgumentException when a method that needs a
     * body, such as POST, gets a null requestBody. It also throws when GET or HEAD is given a
     * body. Either way the throw happens here, before anything is enqueued.
     */
    fun simpleNetworkRequest(
        url: String,
        headers: Headers? = null,
        requestMethod: HttpMethod = HttpMethod.GET,
        requestBody: RequestBody? = null,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val builder: Request.Builder = Request.Builder()
        // The method is always set from requestMethod, with or without a request body.
        builder.method(requestMethod.toString(), requestBody)
        headers?.let {
            builder.headers(headers)
        }
        val request = builder
            .url(url)
            .build()
        // A new client is built from the default secure builder on every call, rather than using a
        // client passed in by the caller.
        val secureClient = SecureHttpClients.createDefaultBuilder()
            .build()
        secureClient.newCall(request).enqueue(DefaultCallback(completion, this))
    }


    /**
     * The request is always sent as POST with the multipart body, whatever endPoint.method holds.
     */
    fun postMultipart(
        headers: Headers?,
        client: OkHttpClient,
        multipartFormData: MultipartBody,
        endPoint: ApiRequest,
        completion: (Result<String, Exception>) -> Unit
    ) {
        val url: URL = URI.create(endPoint.baseURL + endPoint.path).toURL()
        val builder: Request.Builder = Request.Builder()
        headers?.let {
            builder.headers(headers)
        }
        val request = builder
            .url(url)
            .post(multipartFormData)
            .build()
        client.newCall(request).enqueue(MultipartCallback(completion, this))
    }

    /**
     * Transport failures pass the raw IOException through. A non-2xx status is mapped with
     * NetworkError.fromResponse. A success yields the body text, or an empty string when there is
     * no body.
     */
    private class DefaultCallback(
        private val completion: (Result<String, Exception>) -> Unit,
        private val requester: HttpRequester
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            NativeLogger.logInfo(DefaultCallback::class.java.simpleName, "error: ${e.localizedMessage}")
            completion(Result.factory.error(e))
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                if (!response.isSuccessful) {
                    NativeLogger.logInfo(DefaultCallback::class.java.simpleName, "error code: ${response.code} message:${response.message}")
                    completion(
                        Result.factory.error(
                            NetworkError.fromResponse(
                                response.code,
                                requester.errorMessage,
                                response.message
                            )
                        )
                    )
                    return
                }

                // Reading the body can still fail with an IOException midway through. Catching it
                // keeps completion called exactly once on every path.
                try {
                    val bodyString = response.body?.string() ?: ""
                    completion(Result.factory.success(bodyString))
                } catch (e: Exception) {
                    completion(Result.factory.error(e))
                }
            }
        }
    }

    /**
     * Error handling matches DefaultCallback. On success the body is read only to log it, and the
     * Result carries an empty string.
     */
    private class MultipartCallback(
        private val completion: (Result<String, Exception>) -> Unit,
        private val requester: HttpRequester
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            NativeLogger.logInfo(MultipartCallback::class.java.simpleName, "error: ${e.localizedMessage}")
            completion(Result.factory.error(e))
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                if (!response.isSuccessful) {
                    NativeLogger.logInfo(MultipartCallback::class.java.simpleName, "error code: ${response.code} message:${response.message}")
                    completion(
                        Result.factory.error(
                            NetworkError.fromResponse(
                                response.code,
                                requester.errorMessage,
                                response.message
                            )
                        )
                    )
                    return
                }

                val bodyString = response.body!!.string()
                NativeLogger.logInfo(MultipartCallback::class.java.simpleName, "response: $bodyString")
                completion(Result.factory.success(""))
            }
        }
    }

    private class CustomClientCallback(
        private val completion: (Result<String, Exception>) -> Unit,
        private val requester: HttpRequester
    ) : Callback {

        /**
         * ConnectException, InterruptedIOException and the connection-abort message all become
         * NetworkRequestTimeOut.
         */
        override fun onFailure(call: Call, e: IOException) {
            NativeLogger.logInfo(CustomClientCallback::class.java.simpleName, "requestByCustomClient onFailure error: ${e.localizedMessage}")
            // connection failures and aborted connections are reported as timeouts
            if (e is ConnectException || e is InterruptedIOException || e.message?.contains("Software caused connection abort") == true) {
                NativeLogger.logInfo(CustomClientCallback::class.java.simpleName, "translated into timeout exception from ${e.localizedMessage}")
                completion(Result.factory.error(NetworkError.NetworkRequestTimeOut.exception))
                return
            }
            // Any other IOException is converted by NetworkError.fromException instead of being
            // passed through raw.
            completion(Result.factory.error(NetworkError.fromException(e)))
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                if (!response.isSuccessful) {
                    NativeLogger.logInfo(CustomClientCallback::class.java.simpleName, "requestByCustomClient onResponse error code: ${response.code} message:${response.message}")

                    var resultError = NetworkError.fromResponse(
                        response.code,
                        requester.errorMessage,
                        response.message
                    )

                    // Only a status equal to NetworkUnauthorized.code reads the error body. If it
                    // contains the password-ageing token the error becomes PasswordAgeOut,
                    // otherwise it stays NetworkUnauthorized. Any other failing code, such as 500,
                    // keeps the fromResponse error.
                    if(response.code == NetworkError.NetworkUnauthorized.code) {
                        resultError = NetworkError.NetworkUnauthorized.exception

                        if(response.body!!.string().contains("SYS_ERR_AAA_PASSWORD_AGING")) {
                            NativeLogger.logInfo(CustomClientCallback::class.java.simpleName, "requestByCustomClient password age out")
                            resultError = NetworkError.PasswordAgeOut.exception
                        }
                    }
                    completion(Result.factory.error(resultError))
                    return
                }

                // string() consumes the body, and this branch reads it for the first time, because
                // the error branch returned before reaching here.
                val bodyString = response.body!!.string()
                completion(Result.factory.success(bodyString))
            }
        }
    }
}
