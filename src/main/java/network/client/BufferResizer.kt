package network.client

import okio.ByteString

/**
 This class handles resizing of the websocket buffers
 */
internal object BufferResizer {

    /**
     * The new buffer is zero-filled and does not copy data's bytes.
     */
    fun resize(data: ByteString, queueSize: Long, bytesEnqueued: Double): ByteString {
        // Double the buffer while it stays below 16 MiB
        if (data.size * 2 < 16777216 &&
                data.size < (bytesEnqueued - queueSize) / 16) {
            val doubleDatum = data.size * 2
            return ByteString.of(*ByteArray(doubleDatum))
        }

        return data
    }
}
