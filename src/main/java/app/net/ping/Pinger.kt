/*
 * Requests are made through a builder: forHost, the setters, then start, which runs every request
 * on one daemon thread and returns at once. Each request goes through echo, which tries the ping
 * command and falls back to a reachability check. Replies and the summary are counted on that
 * thread. The volatile cancelled flag is the only state the caller and the worker thread share.
 */
package app.net.ping

import app.net.ping.model.PingReply
import app.net.ping.model.PingSummary
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Sends echo requests to one host on a background thread and reports each reply, then a summary,
 * to a listener. A request runs the system ping command (ICMP); where that command cannot be run it
 * falls back to InetAddress.isReachable.
 */
class Pinger private constructor(private val host: String) {

    interface Listener {
        fun onPingResult(pingResult: PingReply?)
        fun onPingStats(pingStats: PingSummary?)
        fun onPingError(e: Exception?)
    }

    private var timeoutMillis = 1000
    private var count = 1
    private var delayMillis = 0L

    /**
     * Set by the caller through cancel and read by the worker thread, which checks it before each
     * request, after each pause and before each report.
     */
    @Volatile
    private var cancelled = false

    fun setTimeoutMillis(timeoutMillis: Int): Pinger {
        this.timeoutMillis = timeoutMillis
        return this
    }

    fun setCount(count: Int): Pinger {
        this.count = count
        return this
    }

    /**
     * Pause between two requests.
     */
    fun setDelayMillis(delayMillis: Long): Pinger {
        this.delayMillis = delayMillis
        return this
    }

    /**
     * After cancel no further reply or summary is reported.
     */
    fun cancel() {
        cancelled = true
    }

    /**
     * The worker thread reads the settings as it runs, so set them before calling start.
     */
    fun start(listener: Listener): Pinger {
        thread(isDaemon = true, name = "Pinger-$host") {
            run(listener)
        }
        return this
    }

    private fun run(listener: Listener) {
        // A name that cannot be resolved ends the run with onPingError and no summary.
        val address = try {
            InetAddress.getByName(host)
        } catch (e: Exception) {
            if (!cancelled) listener.onPingError(e)
            return
        }
        val times = mutableListOf<Double>()
        var sent = 0
        var lost = 0
        // A count of zero or less sends nothing and still reports a summary of zeros.
        for (index in 0 until count) {
            if (cancelled) return
            // The pause comes only between requests; an interrupt during it ends the run with no
            // summary.
            if (index > 0 && delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis)
                } catch (e: InterruptedException) {
                    return
                }
                if (cancelled) return
            }
            // Blocks up to the timeout; a cancel during the request means this reply is never
            // reported.
            val reply = echo(address, timeoutMillis)
            sent++
            if (reply.isReachable) times.add(reply.timeTakenMillis) else lost++
            if (cancelled) return
            listener.onPingResult(reply)
        }
        if (cancelled) return
        // Example: three requests answered in 10 and 20 ms plus one lost give sent 3, lost 1, min
        // 10, average 15, max 20.
        listener.onPingStats(
            PingSummary(
                address, sent, lost,
                times.minOrNull() ?: 0.0,
                if (times.isEmpty()) 0.0 else times.average(),
                times.maxOrNull() ?: 0.0
            )
        )
    }

    companion object {
        /**
         * Takes the number after "time=" or "time<", so "time=12.3" gives 12.3.
         */
        private val timeRegex = Regex("time[=<]([0-9.]+)")

        fun forHost(host: String): Pinger = Pinger(host)

        /**
         * One echo request to address.
         */
        internal fun echo(address: InetAddress, timeoutMillis: Int): PingReply {
            return pingCommand(address, timeoutMillis) ?: reachableCheck(address, timeoutMillis)
        }

        /**
         * Null when the ping command cannot be run here or cannot send.
         */
        private fun pingCommand(address: InetAddress, timeoutMillis: Int): PingReply? {
            // The -W option takes whole seconds, rounded up and at least 1: 1500 ms gives 2, and 0
            // ms gives 1.
            val timeoutSec = ((timeoutMillis + 999) / 1000).coerceAtLeast(1)
            val started = System.nanoTime()
            val process = try {
                ProcessBuilder("ping", "-c", "1", "-W", timeoutSec.toString(), address.hostAddress)
                    .redirectErrorStream(true)
                    .start()
            } catch (e: IOException) {
                return null
            }
            return try {
                // Allows one second more than the timeout; a ping still running then is killed and
                // counted as no answer.
                if (!process.waitFor(timeoutMillis + 1000L, TimeUnit.MILLISECONDS)) {
                    process.destroy()
                    return PingReply(address, false, 0.0)
                }
                val output = process.inputStream.bufferedReader().use { it.readText() }
                val elapsed = (System.nanoTime() - started) / 1_000_000.0
                // Exit 0 uses the time that ping printed, else the elapsed time, which includes
                // process start-up.
                when (process.exitValue()) {
                    0 -> PingReply(address, true, timeRegex.find(output)?.groupValues?.get(1)?.toDoubleOrNull() ?: elapsed)
                    1 -> PingReply(address, false, 0.0)
                    // ping could not send (no raw-socket permission, ...): the fallback is tried
                    else -> null
                }
            } catch (e: InterruptedException) {
                process.destroy()
                // An interrupted wait kills the ping and reports no answer, with the exception as
                // its error.
                PingReply(address, false, 0.0, e.toString())
            }
        }

        /**
         * The time is measured around the check and is 0.0 when the host is not reached.
         */
        private fun reachableCheck(address: InetAddress, timeoutMillis: Int): PingReply {
            val started = System.nanoTime()
            return try {
                val reachable = address.isReachable(timeoutMillis)
                val elapsed = (System.nanoTime() - started) / 1_000_000.0
                PingReply(address, reachable, if (reachable) elapsed else 0.0)
            } catch (e: IOException) {
                PingReply(address, false, 0.0, e.toString())
            }
        }
    }
}
