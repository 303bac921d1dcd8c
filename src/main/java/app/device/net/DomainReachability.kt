/*
 * Checks whether a domain is reachable and, through checkDomain, which IP address it resolves to,
 * reporting only through completion callbacks. resolveAddress runs first. It resolves the name and
 * probes the address with InetAddress.isReachable inside a GlobalScope coroutine. When that fails,
 * checkDomainReachable falls back to DomainPinger and checkDomain falls back to Pinger. Because
 * resolveAddress calls its completion from that coroutine, both the results and the fallback pings
 * start on a background thread, not the caller's.
 */
package app.device.net

import app.net.ping.DomainPinger
import app.net.ping.Pinger
import app.net.ping.model.PingReply
import app.net.ping.model.PingSummary
import app.result.Result
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.dravifen.CiscoLogger as Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.ConnectException
import java.net.InetAddress
import java.net.UnknownHostException

class DomainReachability {
    companion object {
        /**
         * Passes the defaults of a 1 second timeout and 3 retries straight through to
         * DomainPinger.
         */
        fun isDomainReachableByPing(domain: String, timeoutSec: Int = 1, retryTimes: Int = 3, completion: ((Boolean) -> Unit)) {
            DomainPinger.ping(domain, timeoutSec, retryTimes, completion)
        }

        fun checkDomainReachable(domain: String, completion: (Boolean) -> Unit) {
            if (domain.isBlank()) {
                Logger.logWarning(
                    Companion::class.java.simpleName,
                    "domain ping blank domain"
                )
                // A blank domain is answered synchronously on the caller's thread, and no
                // coroutine is started.
                return completion(false)
            }

            // Falls back to pinging when the address can't be reached directly
            resolveAddress(domain) { resolveResult ->
                when (resolveResult) {
                    is Result.Success -> {
                        // Success means the resolved address answered isReachable within 3000 ms;
                        // the address itself is discarded.
                        return@resolveAddress completion(true)
                    }

                    is Result.Failure -> {
                        // Any resolve failure, whether an unknown host, no reply or another
                        // exception, is retried by ping with the default 1 second timeout and 3
                        // retries.
                        isDomainReachableByPing(domain, completion = {
                            completion(it)
                        })
                    }
                }
            }
        }

        /**
         * Sends 3 pings with a 1000 ms timeout each and reports once, from either onPingStats or
         * onPingError; individual replies in onPingResult are ignored.
         */
        fun pingHost(domain: String, completion: (Result<String, Exception>) -> Unit) {
            Pinger
                .forHost(domain)
                .setTimeoutMillis(1000)
                .setCount(3)
                .start(
                    object : Pinger.Listener {
                        override fun onPingResult(pingResult: PingReply?) {

                        }

                        override fun onPingStats(pingStats: PingSummary?) {
                            pingStats?.let {
                                // Success needs both a summary and an address with a host string.
                                // The return leaves onPingStats so that the failure below is not
                                // also reported.
                                it.address()?.hostAddress?.let { ip ->
                                    completion(Result.factory.success(ip))
                                    return
                                }
                            }

                            // A null summary or a summary without an address is reported as
                            // HostUnreachable.
                            completion(Result.factory.failure(DeviceDriverError.HostUnreachable.exception))
                        }

                        override fun onPingError(e: Exception?) {
                            completion(Result.factory.failure(DeviceDriverError.HostUnreachable.exception))
                        }
                    }
                )
        }

        /**
         * Works like checkDomainReachable but yields the IP string, and it has no blank-domain
         * guard before resolving.
         */
        fun checkDomain(domain: String, completion: (Result<String, Exception>) -> Unit) {
            resolveAddress(domain) { resolveResult ->
                when (resolveResult) {
                    is Result.Success -> return@resolveAddress completion(Result.factory.success(resolveResult.value))
                    is Result.Failure -> pingHost(domain, completion)
                }
            }
        }

        fun resolveAddress(domain: String, completion: (Result<String, Exception>) -> Unit) {
            // The blocking lookup and probe run in GlobalScope, so they are tied to no lifecycle
            // and the caller cannot cancel them.
            GlobalScope.launch {
                try {
                    InetAddress.getByName(domain).apply {
                        // If isReachable does not answer within 3000 ms, the result is
                        // HostUnreachable even though the name resolved.
                        if (isReachable(3000)) {
                            completion(Result.factory.success(hostAddress))
                        } else {
                            completion(Result.factory.failure(DeviceDriverError.HostUnreachable.exception))
                        }
                    }
                } catch (e: Exception) {
                    // Only unknown-host and connect errors are logged; other exceptions pass
                    // through without a log entry.
                    when (e) {
                        is UnknownHostException -> {
                            Logger.logWarning(
                                CoroutineScope::class.java.simpleName,
                                "resolveIpAddress failed with unknown host"
                            )
                        }

                        is ConnectException -> {
                            Logger.logWarning(
                                CoroutineScope::class.java.simpleName,
                                "resolveIpAddress failed with no internet connected"
                            )
                        }
                    }
                    // Every caught exception, logged or not, reaches the caller as a failure that
                    // carries the original exception.
                    completion(Result.factory.failure(e))
                }
            }
        }
    }
}
