/*
 * Opens an OkHttp websocket to the given URL, requesting the subprotocol named in the
 * Sec-WebSocket-Protocol header.
 */
package network.client

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 This class handles the creation of websockets
 */
internal object WebSocketFactory {

    fun openSocket(url: String, httpClient: OkHttpClient?, listener: WebSocketListener): WebSocket {
        val request = Request.Builder()
            .url(url)
            .addHeader("Sec-WebSocket-Protocol", "net.measurementlab.ndt.v7")
            .build()

        // A null client throws an Error instead of returning, so callers get either a socket or an
        // exception.
        return httpClient?.newWebSocket(request, listener) ?: throw Error("socket unable to be created")
    }
}
