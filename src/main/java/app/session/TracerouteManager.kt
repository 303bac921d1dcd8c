package app.session

import com.beltaro.service.device.Route
import com.dravifen.CiscoLogger
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Traces the route to a host with the system ping command: for each TTL from 1 to [maxHops] it
 * sends one echo request; the address that answers (time exceeded or echo reply) is that hop.
 * The trace stops at the target, after maxHops or on [cancel]. One trace runs at a time, on its
 * own thread.
 */
class TracerouteManager {

    private var maxHops = 30

    @Volatile
    private var worker: Thread? = null

    /** What one probe found: the hop, and whether it is the target. */
    private class Hop(val route: Route, val reached: Boolean)

    /**
     * Sends one echo request to [host] with [ttl] through the system ping command; null when the
     * name is unknown. Where no ping command can be run, a reachability check with the same TTL
     * answers instead: the host itself when it is reached, else an unknown hop.
     */
    private fun probe(host: String, ttl: Int): Hop? {
        val start = System.currentTimeMillis()
        val output = try {
            val process = ProcessBuilder("ping", "-c", "1", "-W", PROBE_TIMEOUT_SECONDS.toString(), "-t", ttl.toString(), host)
                .redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor(PROBE_TIMEOUT_SECONDS * 2, TimeUnit.SECONDS)
            output
        } catch (e: IOException) {
            return reachabilityProbe(host, ttl)
        }
        if (UNKNOWN_HOST.containsMatchIn(output)) return null
        return Hop(parseHop(output, ttl, System.currentTimeMillis() - start), ECHO_REPLY.containsMatchIn(output))
    }

    private fun reachabilityProbe(host: String, ttl: Int): Hop? {
        val address = try {
            InetAddress.getByName(host)
        } catch (e: UnknownHostException) {
            return null
        }
        val start = System.currentTimeMillis()
        val reached = address.isReachable(null, ttl, (PROBE_TIMEOUT_SECONDS * 1000).toInt())
        val time = (System.currentTimeMillis() - start).toString()
        return Hop(if (reached) Route(address.hostAddress, address.hostAddress, ttl, time) else Route("*", "", ttl, ""), reached)
    }

    fun setMaxHops(maxHops: Int) {
        this.maxHops = maxHops
    }

    /**
     * Starts a trace to [host], cancelling a trace still running.
     */
    fun trace(host: String, callback: TraceRouteCallback) {
        cancel()
        val hops = maxHops
        val thread = Thread {
            val routes = mutableListOf<Route>()
            try {
                for (ttl in 1..hops) {
                    if (Thread.currentThread().isInterrupted || worker !== Thread.currentThread()) {
                        callback.onFailed()
                        return@Thread
                    }
                    val hop = probe(host, ttl)
                    if (hop == null) {
                        CiscoLogger.logCore.logWarning(TAG, "traceroute unknown host $host")
                        callback.onFailed()
                        return@Thread
                    }
                    routes.add(hop.route)
                    callback.onRouteUpdate(hop.route)
                    if (hop.reached) break
                }
                callback.onCompleted(routes)
            } catch (e: Exception) {
                CiscoLogger.logCore.logError(TAG, "traceroute failed for $host", e)
                callback.onFailed()
            } finally {
                if (worker === Thread.currentThread()) worker = null
            }
        }
        worker = thread
        thread.start()
    }

    /**
     * Stops the running trace; its callback then gets onFailed.
     */
    fun cancel() {
        worker?.interrupt()
        worker = null
    }

    /**
     * The hop's address from a ping output: "From a.b.c.d ..." (time exceeded) or
     * "... bytes from a.b.c.d: ... time=x ms" (echo reply); "*" when nothing answered.
     */
    private fun parseHop(output: String, hop: Int, elapsedMs: Long): Route {
        val reply = ECHO_REPLY.find(output)
        val exceeded = TIME_EXCEEDED.find(output)
        val raw = (reply ?: exceeded)?.groupValues?.get(1)?.trim()?.trimEnd(':')
            ?: return Route("*", "", hop, "")
        val ip = IP_IN_PARENS.find(raw)?.groupValues?.get(1) ?: raw
        val duration = reply?.let { TIME.find(output)?.groupValues?.get(1) } ?: elapsedMs.toString()
        return Route(ip, raw, hop, duration)
    }

    companion object {
        private val TAG = TracerouteManager::class.java.simpleName
        private const val PROBE_TIMEOUT_SECONDS = 1L
        private val ECHO_REPLY = Regex("bytes from ([^:]+):")
        private val TIME_EXCEEDED = Regex("(?m)^From ([^ ]+(?: \\([^)]*\\))?)[: ]")
        private val IP_IN_PARENS = Regex("\\(([^)]+)\\)")
        private val TIME = Regex("time[=<]([0-9.]+)")
        private val UNKNOWN_HOST = Regex("(?i)unknown host|Name or service not known|cannot resolve")

        private val instance = TracerouteManager()

        fun getInstance(): TracerouteManager = instance
    }
}
