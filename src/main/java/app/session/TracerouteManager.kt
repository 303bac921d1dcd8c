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

    /**
     * Runs one probe: the command line, returning its output. Where no ping command can be run, a
     * reachability check with the same TTL answers instead, in ping's words for an echo reply
     * when the host is reached (intermediate hops then stay unknown).
     */
    var commandRunner: (List<String>) -> String = { command ->
        try {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor(PROBE_TIMEOUT_SECONDS * 2, TimeUnit.SECONDS)
            output
        } catch (e: IOException) {
            reachabilityProbe(command.last(), command[command.indexOf("-t") + 1].toInt())
        }
    }

    private fun reachabilityProbe(host: String, ttl: Int): String {
        val address = try {
            InetAddress.getByName(host)
        } catch (e: UnknownHostException) {
            return "ping: $host: Name or service not known"
        }
        val start = System.currentTimeMillis()
        val reached = address.isReachable(null, ttl, (PROBE_TIMEOUT_SECONDS * 1000).toInt())
        val time = System.currentTimeMillis() - start
        return if (reached) "64 bytes from ${address.hostAddress}: icmp_seq=1 ttl=$ttl time=$time ms" else ""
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
                    val start = System.currentTimeMillis()
                    val output = commandRunner(
                        listOf("ping", "-c", "1", "-W", PROBE_TIMEOUT_SECONDS.toString(), "-t", ttl.toString(), host)
                    )
                    val elapsed = System.currentTimeMillis() - start
                    if (ttl == 1 && UNKNOWN_HOST.containsMatchIn(output)) {
                        CiscoLogger.logCore.logWarning(TAG, "traceroute unknown host $host")
                        callback.onFailed()
                        return@Thread
                    }
                    val route = parseHop(output, ttl, elapsed)
                    routes.add(route)
                    callback.onRouteUpdate(route)
                    if (ECHO_REPLY.containsMatchIn(output)) break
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
