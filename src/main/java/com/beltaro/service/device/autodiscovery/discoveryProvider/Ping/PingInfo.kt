/*
 * Holds the counters and round-trip times of one ping run and turns them into a React Native map.
 * pingUsedTimes is a CopyOnWriteArrayList, so each read iterates a snapshot while appends
 * continue. The min, max and average figures are computed on every read from the nonzero times,
 * and are 0.0 when none remain.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider.Ping

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CopyOnWriteArrayList

class PingInfo : JsObjectable {

    /**
     * Only the two-argument constructor sets this; after the empty constructor, toJsObjectMap
     * throws UninitializedPropertyAccessException until a host is set.
     */
    lateinit var host: String
    var numberOfPings: Int = 4
    var pingIndex: Int = 0
    var packetReceived: Int = 0
    var packetReceivedFail: Int = 0
    var packetSentSuccess: Int = 0
    val pingUsedTimes: CopyOnWriteArrayList<Double> = CopyOnWriteArrayList()
    var error: String = ""

    constructor()

    constructor(host: String, numberOfPings: Int) : this() {
        this.host = host
        this.numberOfPings = numberOfPings
    }

    override fun toJsObjectMap(): ReadableMap =
        Arguments.createMap().apply {
            putString(PingKey.Host.key, host)
            putInt(PingKey.NumberOfPings.key, numberOfPings)
            // The ping count so far is sent under the pingTimes key.
            putInt(PingKey.PingTimes.key, pingIndex)
            putDouble(PingKey.PacketLost.key, packetLost)
            putDouble(PingKey.MinPingTime.key, minPingTime)
            putDouble(PingKey.MaxPingTime.key, maxPingTime)
            putDouble(PingKey.AveragePingTime.key, averagePingTime)
            putString(PingKey.Error.key, error)
        }

    fun addPingUsedTimes(time: Double) {
        pingUsedTimes.add(time)
    }

    val averagePingTime: Double
        get() = validPingTimes.let {
            if (it.isEmpty()) 0.0
            else it.average()
        }

    val maxPingTime: Double
        get() = validPingTimes.let {
            if (it.isEmpty()) 0.0
            else it.max()
        }

    val minPingTime: Double
        get() = validPingTimes.let {
            if (it.isEmpty()) 0.0
            else it.min()
        }

    /**
     * Failed replies as a fraction of numberOfPings, capped at 1.0: 1 of 4 gives 0.25 and 6 of 4
     * gives 1.0. It is 0.0 before any ping runs, and a numberOfPings of zero never divides.
     */
    val packetLost: Double
        get() =
            if (pingIndex == 0 || packetReceivedFail == 0) 0.0
            else if (packetReceivedFail > numberOfPings) 1.0
            else packetReceivedFail.toDouble() / numberOfPings

    /**
     * Returns a fresh copy without zeros: [0.0, 12.5, 7.5] becomes [12.5, 7.5], giving an average
     * of 10.0, a min of 7.5 and a max of 12.5.
     */
    val validPingTimes: ArrayList<Double>
        get() = pingUsedTimes.filter { it != 0.0 }.let { ArrayList(it) }

    private enum class PingKey(val key: String) {
        Host("host"),
        NumberOfPings("numberOfPings"),
        PingTimes("pingTimes"),
        PacketLost("packetLost"),
        MinPingTime("minPingTime"),
        MaxPingTime("maxPingTime"),
        AveragePingTime("averagePingTime"),
        Error("error")
    }

}
