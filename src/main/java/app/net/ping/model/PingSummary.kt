package app.net.ping.model

import java.net.InetAddress

/**
 * The totals of one ping run. Times are in milliseconds and count answered requests only.
 */
class PingSummary(
    private val address: InetAddress?,
    val noPings: Int,
    val packetsLost: Int,
    val minTimeTakenMillis: Double,
    val averageTimeTakenMillis: Double,
    val maxTimeTakenMillis: Double
) {
    fun address(): InetAddress? = address

    val isReachable: Boolean
        get() = noPings > packetsLost

    override fun toString(): String {
        return "PingSummary(address=$address, noPings=$noPings, packetsLost=$packetsLost, " +
            "min=$minTimeTakenMillis, avg=$averageTimeTakenMillis, max=$maxTimeTakenMillis)"
    }
}
