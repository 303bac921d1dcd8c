// Stand-in for the ndt7 Android client library, which is not on Maven Central.
package net.measurementlab.ndt7.android

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import net.measurementlab.ndt7.android.models.AppInfo
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.models.HostnameResponse
import net.measurementlab.ndt7.android.models.Measurement
import net.measurementlab.ndt7.android.models.Urls
import network.client.BufferResizer
import network.client.ClientFactory
import network.client.Timeouts
import network.client.WebSocketFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * An ndt7 speed test over WebSocket. startTest asks the locate service for a server, then runs the
 * download test (the server sends, the client counts the bytes) and/or the upload test (the client
 * sends for about 10 s). Progress is reported every 250 ms from bytes and elapsed time, the server's
 * measurements as they arrive, and each test's end through onFinished.
 *
 * The locate service is read from the system property LOCATE_URL_PROPERTY, so a local ndt7 server
 * can be used instead of the public one.
 */
abstract class NDTTest(httpClient: OkHttpClient?) {

    enum class TestType(val value: String) {
        DOWNLOAD("download"),
        UPLOAD("upload"),
        DOWNLOAD_AND_UPLOAD("download_and_upload")
    }

    private val client: OkHttpClient = httpClient ?: ClientFactory.createClient()
    private val gson = Gson()
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ndt7-test").apply { isDaemon = true }
    }

    @Volatile
    private var stopped = false

    @Volatile
    private var socket: WebSocket? = null

    open fun onDownloadProgress(clientResponse: ClientResponse) {}

    open fun onUploadProgress(clientResponse: ClientResponse) {}

    open fun onMeasurementDownloadProgress(measurement: Measurement) {}

    open fun onMeasurementUploadProgress(measurement: Measurement) {}

    open fun onFinished(clientResponse: ClientResponse?, error: Throwable?, testType: TestType) {}

    fun startTest(testType: TestType) {
        stopped = false
        executor.execute { runTest(testType) }
    }

    /**
     * Ends the running test; nothing more is reported for it.
     */
    fun stopTest() {
        stopped = true
        socket?.cancel()
    }

    private fun runTest(testType: TestType) {
        val urls = try {
            locate()
        } catch (e: Exception) {
            if (!stopped) onFinished(null, e, testType)
            return
        }
        if (testType == TestType.DOWNLOAD || testType == TestType.DOWNLOAD_AND_UPLOAD) {
            val url = urls.wssDownloadUrl ?: urls.wsDownloadUrl
            val (response, error) = if (url == null) null to IOException("no download url") else download(url)
            if (stopped) return
            onFinished(response, error, TestType.DOWNLOAD)
            if (error != null) return
        }
        if (testType == TestType.UPLOAD || testType == TestType.DOWNLOAD_AND_UPLOAD) {
            val url = urls.wssUploadUrl ?: urls.wsUploadUrl
            val (response, error) = if (url == null) null to IOException("no upload url") else upload(url)
            if (stopped) return
            onFinished(response, error, TestType.UPLOAD)
        }
    }

    private fun locate(): Urls {
        val request = Request.Builder().url(locateUrl).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("locate failed with HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("locate answered no body")
            val hostnames = gson.fromJson(body, HostnameResponse::class.java)
            return hostnames?.results?.firstOrNull()?.urls ?: throw IOException("locate found no server")
        }
    }

    private fun download(url: String): Pair<ClientResponse?, Throwable?> {
        val done = CountDownLatch(1)
        val error = AtomicReference<Throwable?>(null)
        val numBytes = AtomicLong(0)
        val started = System.nanoTime()
        var lastReport = 0L
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                numBytes.addAndGet(bytes.size.toLong())
                val elapsed = elapsedMicros(started)
                if (elapsed - lastReport >= Timeouts.shortDelay) {
                    lastReport = elapsed
                    if (!stopped) onDownloadProgress(clientResponse(elapsed, numBytes.get(), TestType.DOWNLOAD))
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                numBytes.addAndGet(text.length.toLong())
                parseMeasurement(text)?.let { if (!stopped) onMeasurementDownloadProgress(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(NORMAL_CLOSURE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                done.countDown()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                error.set(t)
                done.countDown()
            }
        }
        val webSocket = WebSocketFactory.openSocket(url, client, listener)
        socket = webSocket
        // The server ends the test; past the test length the client closes it.
        if (!done.await(Timeouts.longDelay + Timeouts.shortDelay, TimeUnit.MICROSECONDS)) {
            webSocket.close(NORMAL_CLOSURE, null)
            if (!done.await(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)) webSocket.cancel()
        }
        socket = null
        val elapsed = elapsedMicros(started)
        return clientResponse(elapsed, numBytes.get(), TestType.DOWNLOAD) to error.get()
    }

    private fun upload(url: String): Pair<ClientResponse?, Throwable?> {
        val opened = CountDownLatch(1)
        val done = CountDownLatch(1)
        val error = AtomicReference<Throwable?>(null)
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.countDown()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                parseMeasurement(text)?.let { if (!stopped) onMeasurementUploadProgress(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(NORMAL_CLOSURE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                done.countDown()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                error.set(t)
                opened.countDown()
                done.countDown()
            }
        }
        val webSocket = WebSocketFactory.openSocket(url, client, listener)
        socket = webSocket
        if (!opened.await(Timeouts.longDelay, TimeUnit.MICROSECONDS)) {
            webSocket.cancel()
            socket = null
            return null to IOException("upload socket did not open")
        }
        error.get()?.let {
            socket = null
            return null to it
        }

        val started = System.nanoTime()
        var data = ByteString.of(*ByteArray(INITIAL_MESSAGE_SIZE))
        var bytesEnqueued = 0.0
        var lastReport = 0L
        var elapsed = 0L
        while (!stopped && done.count > 0) {
            elapsed = elapsedMicros(started)
            if (elapsed >= Timeouts.longDelay) break
            val queueSize = webSocket.queueSize()
            data = BufferResizer.resize(data, queueSize, bytesEnqueued)
            if (queueSize + data.size <= MAX_QUEUE_SIZE) {
                if (!webSocket.send(data)) break
                bytesEnqueued += data.size
            } else {
                Thread.sleep(SEND_WAIT_MILLIS)
            }
            if (elapsed - lastReport >= Timeouts.shortDelay) {
                lastReport = elapsed
                val sent = (bytesEnqueued - webSocket.queueSize()).toLong()
                if (!stopped) onUploadProgress(clientResponse(elapsed, sent, TestType.UPLOAD))
            }
        }
        val sent = (bytesEnqueued - webSocket.queueSize()).toLong()
        webSocket.close(NORMAL_CLOSURE, null)
        if (!done.await(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)) webSocket.cancel()
        socket = null
        return clientResponse(elapsed, sent, TestType.UPLOAD) to error.get()
    }

    private fun parseMeasurement(text: String): Measurement? {
        return try {
            gson.fromJson(text, Measurement::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private fun clientResponse(elapsedMicros: Long, numBytes: Long, testType: TestType): ClientResponse {
        return ClientResponse(AppInfo(elapsedMicros, numBytes.toDouble()), test = testType.value)
    }

    private fun elapsedMicros(startedNanos: Long): Long =
        TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startedNanos)

    companion object {
        /**
         * System property naming the locate URL; unset means the public locate service.
         */
        const val LOCATE_URL_PROPERTY = "ndt7.locate.url"
        private const val DEFAULT_LOCATE_URL = "https://locate.measurementlab.net/v2/nearest/ndt/ndt7"
        private const val NORMAL_CLOSURE = 1000
        private const val INITIAL_MESSAGE_SIZE = 1 shl 13
        private const val MAX_QUEUE_SIZE = 16L * 1024 * 1024 - 1
        private const val SEND_WAIT_MILLIS = 5L
        private const val CLOSE_WAIT_SECONDS = 3L

        val locateUrl: String
            get() = System.getProperty(LOCATE_URL_PROPERTY) ?: DEFAULT_LOCATE_URL
    }
}
