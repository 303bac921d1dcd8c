/*
 * Checks the figures the network tools report: ping counts, loss and times from Pinger and
 * PingInfo, the results for a host that does not resolve, and download, upload and latency figures
 * from SpeedTester. The live checks ping loopback or the unresolvable host and wait by polling
 * with a ten-second limit. The other checks put values straight into PingInfo, or into
 * SpeedTester's callback through reflection, and read them back through toJsObjectMap.
 */
package com.beltaro.service.networktool

import app.device.net.DomainReachability
import app.result.Result
import com.beltaro.service.device.autodiscovery.discoveryProvider.Ping.PingInfo
import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.models.AppInfo
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.models.Measurement
import net.measurementlab.ndt7.android.models.TCPInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ping.Pinger
import speedtest.SpeedTester
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkToolRulesTest {

    @Test
    fun pingFiguresComeFromRepliesAndLeaveTimeoutsOutOfTheTimes() {
        // Two pings to loopback; the loop below waits until pingIndex reaches 2 or 10 s pass.
        val pinger = Pinger("127.0.0.1", 2)
        pinger.start()
        val end = System.currentTimeMillis() + 10_000
        while (pinger.info.pingIndex < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
        val live = pinger.info.toJsObjectMap().toHashMap()
        assertEquals(2.0, live["pingTimes"])
        assertEquals(0.0, live["packetLost"])
        // Loopback replies take more than 0 ms, and min never exceeds max.
        assertTrue(live["minPingTime"] as Double > 0.0 && live["minPingTime"] as Double <= live["maxPingTime"] as Double)

        // Two replies (12 and 18 ms) and two timeouts, recorded as the pinger records them.
        val info = PingInfo("host", 4)
        // With nothing recorded yet, loss reads 0.0.
        assertEquals(0.0, info.toJsObjectMap().toHashMap()["packetLost"])
        // Timeouts also go to addPingUsedTimes, as 0.0.
        for (time in listOf(12.0, 0.0, 18.0, 0.0)) {
            if (time > 0) info.packetReceived++ else info.packetReceivedFail++
            info.addPingUsedTimes(time)
            info.pingIndex++
        }
        val figures = info.toJsObjectMap().toHashMap()
        assertEquals(4.0, figures["pingTimes"])
        // Loss is 2 failures of 4 = 0.5; min is 12, not 0, and the average is (12 + 18) / 2 = 15,
        // so the 0.0 times are left out.
        assertEquals(0.5, figures["packetLost"])
        assertEquals(12.0, figures["minPingTime"])
        assertEquals(18.0, figures["maxPingTime"])
        assertEquals(15.0, figures["averagePingTime"])
    }

    @Test
    fun anUnreachableHostIsReportedAsSuch() {
        // The .invalid top-level domain never resolves.
        val host = "no-such-host.invalid"
        val answers = mutableListOf<Any>()
        // One count for each of the three callbacks; the pinger is polled separately below.
        val done = CountDownLatch(3)
        // A blank host is answered false.
        DomainReachability.checkDomainReachable(" ") { answers.add("blank $it"); done.countDown() }
        DomainReachability.checkDomainReachable(host) { answers.add("reachable $it"); done.countDown() }
        DomainReachability.checkDomain(host) { answers.add(it); done.countDown() }
        val pinger = Pinger(host, 2).apply { start() }
        assertTrue(done.await(30, TimeUnit.SECONDS))

        assertTrue("blank false" in answers && "reachable false" in answers)
        // checkDomain answers with exactly one Result.
        val resolved = answers.filterIsInstance<Result<*, *>>().single()
        assertEquals("HostUnreachable", ((resolved as Result.Failure).error as errors.AppException).name)
        val end = System.currentTimeMillis() + 10_000
        // The pinger's failure shows as a non-empty error; the loop waits up to 10 s for it.
        while (pinger.info.error.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertFalse(pinger.info.error.isEmpty())
        assertEquals(0.0, pinger.info.toJsObjectMap().toHashMap()["pingTimes"])
    }

    @Test
    fun speedFiguresComeFromBytesAndElapsedTime() {
        val tester = SpeedTester()
        // Reads the private callback field through reflection so the test can call the NDTTest
        // callbacks directly.
        val client = SpeedTester::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(tester) as NDTTest
        tester.getSpeedTestInfo().speedTestCompleted = false

        // 1.25 MB in 1 s is 10 Mbit/s; a report within 500 ms of the last sample adds none.
        client.onDownloadProgress(ClientResponse(AppInfo(1_000_000, 1_250_000.0), test = "download"))
        // Elapsed 1 250 000 µs is only 250 ms after the last sample, so no speed is added.
        client.onDownloadProgress(ClientResponse(AppInfo(1_250_000, 5_000_000.0), test = "download"))
        // 500 000 bytes × 8 over 2 s gives 2 Mbit/s.
        client.onUploadProgress(ClientResponse(AppInfo(2_000_000, 500_000.0), test = "upload"))
        // The first server RTT of a run counts, in whole milliseconds.
        client.onMeasurementDownloadProgress(Measurement(TCPInfo(23_456, 30_000)))
        client.onMeasurementDownloadProgress(Measurement(TCPInfo(900, 900)))
        // A download finishing without error does not complete the test.
        client.onFinished(null, null, NDTTest.TestType.DOWNLOAD)
        val running = tester.getSpeedTestInfo().toJsObjectMap().toHashMap()
        assertEquals(listOf(10.0), running["downloadSpeeds"])
        assertEquals(10.0, running["averageDownloadSpeed"])
        assertEquals(listOf(2.0), running["uploadSpeeds"])
        assertEquals(23.0, running["latency"])
        assertEquals(false, running["speedTestCompleted"])

        // An upload finishing with an error completes the test and keeps its message.
        client.onFinished(null, IOException("connection reset"), NDTTest.TestType.UPLOAD)
        val finished = tester.getSpeedTestInfo().toJsObjectMap().toHashMap()
        assertEquals(true, finished["speedTestCompleted"])
        assertEquals("connection reset", finished["error"])

        // A sub-millisecond RTT still reads as set (1), and a download failure ends the test.
        tester.reset()
        tester.getSpeedTestInfo().speedTestCompleted = false
        // 900 µs would round down to 0, but it reads as 1.
        client.onMeasurementDownloadProgress(Measurement(TCPInfo(900, 900)))
        client.onFinished(null, IOException("no route"), NDTTest.TestType.DOWNLOAD)
        val failed = tester.getSpeedTestInfo().toJsObjectMap().toHashMap()
        assertEquals(1.0, failed["latency"])
        assertEquals(true, failed["speedTestCompleted"])
        assertEquals("no route", failed["error"])
    }
}
