package app.net.ping

import app.net.ping.model.PingReply
import app.net.ping.model.PingSummary

/**
 * Tells whether a host answers an echo request: up to retryTimes requests, each waiting timeoutSec
 * seconds. Completes true at the first answer, false when none answers or the host is unknown.
 */
object DomainPinger {

    fun ping(domain: String, timeoutSec: Int, retryTimes: Int, completion: (Boolean) -> Unit) {
        val pinger = Pinger.forHost(domain)
            .setTimeoutMillis(timeoutSec * 1000)
            .setCount(retryTimes)
        pinger.start(object : Pinger.Listener {
            override fun onPingResult(pingResult: PingReply?) {
                if (pingResult?.isReachable == true) {
                    pinger.cancel()
                    completion(true)
                }
            }

            override fun onPingStats(pingStats: PingSummary?) {
                completion(false)
            }

            override fun onPingError(e: Exception?) {
                completion(false)
            }
        })
    }
}
