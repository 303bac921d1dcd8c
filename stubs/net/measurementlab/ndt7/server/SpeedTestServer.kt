/*
 * Stand-in for the ndt7 speed-test service on 127.0.0.1: the locate API that names the nearest test
 * server (GET /v2/nearest/ndt/ndt7) and that server's ndt7 WebSocket endpoints /ndt/v7/download (the
 * server sends binary messages for the test length) and /ndt/v7/upload (the server takes in the
 * client's messages for the test length). During a test the server sends measurements as text
 * messages; their MinRTT/RTT (microseconds) are the WebSocket ping/pong round trips it measured. With
 * located = false the locate answer lists no server.
 */
package net.measurementlab.ndt7.server

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import kotlin.concurrent.thread

class SpeedTestServer(private val testMillis: Long = 2000, private val located: Boolean = true) : AutoCloseable {

    private val server = ServerSocket(0, 50, InetAddress.getByName(HOST))
    private val open = Collections.synchronizedSet(mutableSetOf<Socket>())

    val port: Int get() = server.localPort

    val locateUrl: String get() = "http://$HOST:$port$LOCATE_PATH"

    init {
        thread(isDaemon = true, name = "ndt7-server") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                open.add(socket)
                thread(isDaemon = true, name = "ndt7-server-conn") {
                    try { serve(socket) } catch (e: Exception) { } finally { open.remove(socket); socket.close() }
                }
            }
        }
    }

    override fun close() {
        server.close()
        synchronized(open) { open.toList() }.forEach { it.close() }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val out = socket.getOutputStream()
        val requestLine = readLine(input)
        val headers = generateSequence { readLine(input).ifEmpty { null } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val path = requestLine.split(' ').getOrElse(1) { "/" }.substringBefore('?')
        val key = headers["sec-websocket-key"]
        when {
            path == LOCATE_PATH -> respond(out, "200 OK", locateAnswer())
            // Any offered Sec-WebSocket-Protocol is echoed back and a missing one is accepted in
            // this stub, whereas the ndt7 server requires the net.measurementlab.ndt.v7
            // subprotocol and rejects the upgrade without it.
            key != null && (path == DOWNLOAD_PATH || path == UPLOAD_PATH) -> {
                val accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).toByteArray())
                )
                val protocol = headers["sec-websocket-protocol"]?.let { "Sec-WebSocket-Protocol: $it\r\n" } ?: ""
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: $accept\r\n$protocol\r\n").toByteArray())
                out.flush()
                Test(input, out, upload = path == UPLOAD_PATH).run()
            }
            else -> respond(out, "404 Not Found", "{}")
        }
    }

    private fun locateAnswer(): String {
        if (!located) return """{"results":[]}"""
        val base = "ws://$HOST:$port"
        // This stub's answer lists only plain ws URLs, pointing at loopback, while the M-Lab
        // locate service also gives wss URLs for each server it names.
        return """{"results":[{"location":{"city":"Loopback","country":"ZZ"},"machine":"$HOST",""" +
            """"urls":{"ws:///ndt/v7/download":"$base$DOWNLOAD_PATH","ws:///ndt/v7/upload":"$base$UPLOAD_PATH"}}]}"""
    }

    private fun respond(out: OutputStream, status: String, body: String) {
        val bytes = body.toByteArray()
        out.write(("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray())
        out.write(bytes)
        out.flush()
    }

    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) throw EOFException()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    /** One ndt7 test on an upgraded connection. */
    private inner class Test(private val input: DataInputStream, private val out: OutputStream, private val upload: Boolean) {
        @Volatile private var closed = false
        @Volatile private var received = 0L
        @Volatile private var minRtt = Long.MAX_VALUE
        @Volatile private var lastRtt = 0L
        @Volatile private var pingSent = 0L

        fun run() {
            val reader = thread(isDaemon = true, name = "ndt7-server-read") { read() }
            val started = System.nanoTime()
            val chunk = ByteArray(CHUNK_SIZE)
            var lastMeasurement = 0L
            while (!closed) {
                val elapsed = (System.nanoTime() - started) / 1000
                if (elapsed >= testMillis * 1000) break
                if (elapsed - lastMeasurement >= MEASUREMENT_INTERVAL_MICROS) {
                    lastMeasurement = elapsed
                    if (minRtt != Long.MAX_VALUE) {
                        val test = if (upload) "upload" else "download"
                        send(OP_TEXT, ("""{"AppInfo":{"ElapsedTime":$elapsed,"NumBytes":$received},"Origin":"server",""" +
                            """"Test":"$test","TCPInfo":{"MinRTT":$minRtt,"RTT":$lastRtt}}""").toByteArray())
                    }
                    pingSent = System.nanoTime()
                    send(OP_PING, ByteArray(0))
                }
                // Download messages stay at a fixed 8 KiB (1 shl 13) here, whereas ndt7 servers
                // start at that size and enlarge messages as the transfer speeds up.
                if (upload) Thread.sleep(10) else send(OP_BINARY, chunk)
            }
            if (!closed) send(OP_CLOSE, byteArrayOf(0x03, 0xE8.toByte()))
            reader.join(CLOSE_WAIT_MILLIS)
        }

        /** Reads the client's frames (masked): counts data, takes pongs as round trips, ends on close. */
        private fun read() {
            try {
                while (true) {
                    val b0 = input.readUnsignedByte()
                    val b1 = input.readUnsignedByte()
                    var length = (b1 and 0x7F).toLong()
                    if (length == 126L) length = input.readUnsignedShort().toLong()
                    else if (length == 127L) length = input.readLong()
                    val mask = ByteArray(4).also { if (b1 and 0x80 != 0) input.readFully(it) }
                    val opcode = b0 and 0x0F
                    if (opcode == OP_BINARY || opcode == OP_TEXT || opcode == 0) {
                        var left = length
                        while (left > 0) left -= input.skip(left).takeIf { it > 0 } ?: run { input.readByte(); 1L }
                        received += length
                        continue
                    }
                    val payload = ByteArray(length.toInt()).also { input.readFully(it) }
                    for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                    when (opcode) {
                        OP_PONG -> {
                            lastRtt = (System.nanoTime() - pingSent) / 1000
                            if (lastRtt < minRtt) minRtt = lastRtt
                        }
                        OP_PING -> send(OP_PONG, payload)
                        OP_CLOSE -> {
                            if (!closed) send(OP_CLOSE, payload.copyOf(minOf(2, payload.size)))
                            closed = true
                            return
                        }
                    }
                }
            } catch (e: Exception) {
                closed = true
            }
        }

        private fun send(opcode: Int, payload: ByteArray) = synchronized(out) {
            val header = when {
                payload.size < 126 -> byteArrayOf((0x80 or opcode).toByte(), payload.size.toByte())
                payload.size < 65536 -> byteArrayOf((0x80 or opcode).toByte(), 126, (payload.size shr 8).toByte(), payload.size.toByte())
                else -> throw IllegalArgumentException("frame too large")
            }
            try {
                out.write(header)
                out.write(payload)
                out.flush()
            } catch (e: Exception) {
                closed = true
            }
        }
    }

    companion object {
        private const val HOST = "127.0.0.1"
        const val LOCATE_PATH = "/v2/nearest/ndt/ndt7"
        private const val DOWNLOAD_PATH = "/ndt/v7/download"
        private const val UPLOAD_PATH = "/ndt/v7/upload"
        private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        private const val CHUNK_SIZE = 1 shl 13
        private const val MEASUREMENT_INTERVAL_MICROS = 250_000L
        private const val CLOSE_WAIT_MILLIS = 3000L
        private const val OP_TEXT = 1
        private const val OP_BINARY = 2
        private const val OP_CLOSE = 8
        private const val OP_PING = 9
        private const val OP_PONG = 10
    }
}
