/*
 * Sends a timed series of echo requests to one host through the library pinger, and tallies each
 * reply into a PingInfo that callers read through info. start always stops any earlier run first,
 * then gives the new run a fresh PingInfo that its listener captures. Replies that still arrive
 * from a stopped run therefore only touch that run's old object, never the one info points to now.
 * update also stops and resets but does not start, so callers must call start afterwards.
 */
package ping

import app.net.ping.model.PingReply
import app.net.ping.model.PingSummary
import com.beltaro.service.device.autodiscovery.discoveryProvider.Ping.PingInfo
import app.net.ping.Pinger as EchoPinger

/**
 * A ping run of numberOfPings requests to host, one per second, whose progress is kept in info.
 * start begins a new run (stopping the one before); stop ends it.
 */
class Pinger(host: String, numberOfPings: Int) {

    var host: String = host
        private set

    private var numberOfPings: Int = numberOfPings

    /**
     * Volatile so that other threads reading info see the newest PingInfo reference; the counters
     * inside it are changed by the listener with no locking.
     */
    @Volatile
    var info: PingInfo = PingInfo(host, numberOfPings)
        private set

    private var run: EchoPinger? = null

    /**
     * Retargets the pinger; the next start pings the new host.
     */
    fun update(host: String, numberOfPings: Int) {
        stop()
        this.host = host
        this.numberOfPings = numberOfPings
        info = PingInfo(host, numberOfPings)
    }

    fun start() {
        stop()
        val runInfo = PingInfo(host, numberOfPings)
        info = runInfo
        run = EchoPinger.forHost(host)
            .setTimeoutMillis(TIMEOUT_MILLIS)
            .setCount(numberOfPings)
            .setDelayMillis(INTERVAL_MILLIS)
            .start(object : EchoPinger.Listener {
                override fun onPingResult(pingResult: PingReply?) {
                    if (pingResult == null) return
                    if (pingResult.error == null) {
                        runInfo.packetSentSuccess++
                    }
                    if (pingResult.isReachable) {
                        runInfo.packetReceived++
                        runInfo.addPingUsedTimes(pingResult.timeTakenMillis)
                    } else {
                        // An unreachable reply still adds a time, 0.0, so every reply, reached or
                        // not, adds one time value, in step with pingIndex.
                        runInfo.packetReceivedFail++
                        runInfo.addPingUsedTimes(0.0)
                    }
                    runInfo.pingIndex++
                }

                override fun onPingStats(pingStats: PingSummary?) {
                }

                override fun onPingError(e: Exception?) {
                    runInfo.error = e?.localizedMessage ?: e?.toString() ?: "ping failed"
                }
            })
    }

    fun stop() {
        run?.cancel()
        run = null
    }

    companion object {
        private const val TIMEOUT_MILLIS = 1000
        private const val INTERVAL_MILLIS = 1000L
    }
}
