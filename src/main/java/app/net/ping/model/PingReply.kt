package app.net.ping.model

import java.net.InetAddress

/**
 * The answer to one echo request. timeTakenMillis is the round trip in milliseconds; error is set
 * when the request could not be sent at all.
 */
class PingReply(
    val address: InetAddress?,
    val isReachable: Boolean,
    val timeTakenMillis: Double,
    val error: String? = null
) {
    override fun toString(): String {
        return "PingReply(address=$address, isReachable=$isReachable, timeTakenMillis=$timeTakenMillis, error=$error)"
    }
}
