/*
 * Checks the device discovery rules: which found devices DeviceDiscoveryManager passes to its
 * delegate, how NodeManager resolves a mac shared between networks, and how DeviceUpdateManager
 * sorts scan results against a site's stored devices. The sorting test runs a whole scan through
 * scan(), which reports the found devices directly and then ends the scan, with a system property
 * and a shared preference keeping the mDNS and domain scans on loopback. Each test builds its
 * devices with device(), which fills every field the filters check, so a case changes only the
 * field under test.
 */
package com.beltaro.service.device.autodiscovery

import app.device.NodeManager
import app.device.callback.DeviceDiscoveryListener
import app.device.callback.DeviceUpdateManager
import app.device.callback.WlcStatusListener
import app.session.DeviceRepository
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.autodiscovery.discoveryProvider.DeviceDiscoveryManager
import com.beltaro.service.device.autodiscovery.discoveryProvider.DiscoveryDelegate
import com.beltaro.service.device.autodiscovery.discoveryProvider.ScanMethod
import com.beltaro.service.device.autodiscovery.discoveryProvider.domain.DomainScan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiscoveryRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * By default a device has an IPv4 loopback address, no site and deployState "deployed", and
     * its hostname comes from the serial.
     */
    private fun device(mac: String, pid: String, serial: String, ip: String = "127.0.0.1", site: String? = null) = Device().apply {
        macAddress = mac
        this.pid = pid
        vid = "V01"
        serialNo = serial
        ipAddress = ip
        hostname = "host-$serial"
        siteId = site
        deployState = "deployed"
    }

    @After
    fun tearDown() {
        // The sorting test sets this property, so it is cleared after every test to keep it out of
        // the others.
        System.clearProperty("net.mdns.interface")
    }

    @Test
    fun discoveredDevicesLackingPidSerialOrIpv4OrADriverAreNotReported() {
        // Each report is recorded as "mac method", in the order the delegate receives it.
        val found = mutableListOf<String>()
        val manager = DeviceDiscoveryManager(context, object : DiscoveryDelegate {
            override fun deviceScanDidFinishScanning(isWLCUnauthorized: Boolean) {}
            override fun deviceScanDidFind(device: Device, scanMethod: ScanMethod) {
                found.add("${device.macAddress} ${scanMethod.name}")
            }
        }, "site-d")

        // Empty pid: not reported.
        manager.onDeviceDiscovered(device("00:11:22:33:44:01", "", "FOC1"))
        // Empty serial: not reported.
        manager.onDeviceDiscovered(device("00:11:22:33:44:02", "CBS350-24P-4G", ""))
        // An IPv6 address: not reported.
        manager.onDeviceDiscovered(device("00:11:22:33:44:03", "CBS350-24P-4G", "FOC3", ip = "fe80::1"))
        // A pid with no driver: not reported.
        manager.onDeviceDiscovered(device("00:11:22:33:44:04", "XYZ-100", "FOC4"))
        manager.onDeviceDiscovered(device("00:11:22:33:44:05", "CBS350-24P-4G", "FOC5"))
        // The same mac a second time is reported only once.
        manager.onDeviceDiscovered(device("00:11:22:33:44:05", "CBS350-24P-4G", "FOC5"))
        // Dropped once, reported when it comes again with its PID.
        manager.onDeviceDiscovered(device("00:11:22:33:44:01", "CBS350-24P-4G", "FOC1"))
        // onDeviceFound reports with the domain method, and an IPv4 address with a port still
        // passes.
        manager.onDeviceFound(device("00:11:22:33:44:06", "CBS350-24P-4G", "FOC6", ip = "127.0.0.1:8443"))
        // Switch-only leaves access points out of the mDNS results, not out of the domain results.
        manager.enableSwitchOnly(true)
        // An access point from mDNS after switch-only is turned on: not reported.
        manager.onDeviceDiscovered(device("A4:88:73:15:00:07", "CBW150AX-B", "PSZ7"))
        manager.onDeviceFound(device("A4:88:73:15:00:08", "CBW150AX-B", "PSZ8"))

        // Reports come in the order the devices passed, .01 after .05 because its first attempt
        // was dropped.
        assertEquals(listOf("00:11:22:33:44:05 bonjour", "00:11:22:33:44:01 bonjour", "00:11:22:33:44:06 domain",
            "A4:88:73:15:00:08 domain"), found)
    }

    @Test
    fun theSharedDefaultMacFindsOnlyTheControllerOfItsOwnNetwork() {
        // A shared instance, so the nodes registered here stay in it after this test.
        val nodes = NodeManager.instance
        // An access point on the shared mac and a switch, both on net-a; a node's content id holds
        // "SN:" followed by the serial.
        nodes.registerDeviceAsNode(device("0E:FF:FF:FF:00:01", "CBW150AX-B", "PSZ41", site = "net-a"), "")
        nodes.registerDeviceAsNode(device("00:11:22:33:66:01", "CBS350-24P-4G", "FOC61", site = "net-a"), "")

        // The shared mac resolves only for the network the access point is on; net-b gets null.
        assertEquals("PSZ41", nodes.getNodeByContentId("0E:FF:FF:FF:00:01", "net-a")?.contentId?.substringAfter("SN:"))
        assertNull(nodes.getNodeByContentId("0E:FF:FF:FF:00:01", "net-b"))
        // Any other mac stands for its node whatever network is asked.
        assertEquals("FOC61", nodes.getNodeByContentId("00:11:22:33:66:01", "net-b")?.contentId?.substringAfter("SN:"))
    }

    @Test
    fun foundDevicesAreSortedIntoTheSiteAndOutOfIt() {
        val repository = DeviceRepository()
        // Two deployed devices of site-u, one of site-v, and one of site-u still in deployState
        // "scan".
        listOf(device("00:11:22:33:55:01", "CBS350-24P-4G", "FOC51", site = "site-u"),
            device("00:11:22:33:55:02", "CBS350-24P-4G", "FOC52", site = "site-u"),
            device("00:11:22:33:55:03", "CBS350-24P-4G", "FOC53", site = "site-v"),
            device("00:11:22:33:55:04", "CBS350-24P-4G", "FOC54", site = "site-u").apply { deployState = "scan" })
            .forEach { repository.addDevice(it) {} }
        // The domain scan finds no login for the sites and the mDNS scan stays on loopback.
        context.getSharedPreferences(DomainScan.HOSTS_SETTINGS, 0).edit().putString("devicehub.example", "127.0.0.1").commit()
        // Keeps the mDNS scan on loopback; tearDown clears it.
        System.setProperty("net.mdns.interface", "127.0.0.1")

        // For site-u: a known device with a new hostname, an unknown one, and a device on the
        // controller's mac.
        val sorted = scan("site-u", device("00:11:22:33:55:01", "CBS350-24P-4G", "FOC51", site = "site-u").apply { hostname = "renamed" },
            device("00:11:22:33:55:09", "CBS350-24P-4G", "FOC59", site = "site-u"),
            device("0E:FF:FF:00:00:01", "CBW150AX-B", "PSZ1", site = "site-u"))
        // The controller is the device on the 0E:FF:FF mac; only the deployed stored devices of
        // the site count as in (.04 in "scan" state and the other site's .03 do not), and the
        // unknown .09 is out.
        assertEquals(listOf("controller 0E:FF:FF:00:00:01", "in [00:11:22:33:55:01, 00:11:22:33:55:02] out [00:11:22:33:55:09]",
            "current true"), sorted)
        // The stored record takes the hostname the scan found.
        assertEquals("renamed", repository.findDevice("00:11:22:33:55:01")?.hostname)

        // Without a device on the controller mac the controller is null and the site is not
        // current; .09 is out here as well.
        assertEquals(listOf("controller null", "in [00:11:22:33:55:03] out [00:11:22:33:55:09]", "current false"),
            scan("site-v", device("00:11:22:33:55:09", "CBS350-24P-4G", "FOC59", site = "site-v")))
    }

    /**
     * Loads the site's stored devices, reports [found] as the scan would, ends the scan; what the
     * listeners heard first (a domain lookup still running when the scan ends finishes it again).
     */
    private fun scan(siteId: String, vararg found: Device): List<String> {
        // putIfAbsent keeps only the first report of each kind, so later calls cannot change what
        // is returned.
        val heard = java.util.concurrent.ConcurrentHashMap<String, String>()
        // The site status callback releases this latch, once the scan has ended.
        val done = CountDownLatch(1)
        val manager = DeviceUpdateManager(siteId)
        manager.listener = object : DeviceDiscoveryListener {
            override fun onDevicesFound(devices: List<Device>) {}
            override fun onWlcFound(wlc: Device?) { heard.putIfAbsent("controller", "${wlc?.macAddress}") }
            override fun onDevicesClassified(devicesInSite: List<Device>, devicesNotInSite: List<Device>, discoveredMasterAp: Device?) {
                heard.putIfAbsent("in", "${devicesInSite.map { it.macAddress }} out ${devicesNotInSite.map { it.macAddress }}")
            }
        }
        manager.completionListener = object : WlcStatusListener {
            override fun onSiteStatusChanged(isCurrentSite: Boolean, isWLCUnauthorized: Boolean) {
                heard.putIfAbsent("current", "$isCurrentSite")
                done.countDown()
            }
        }
        manager.loadLocalDevices()
        // Every found device is reported as found by Bonjour.
        found.forEach { manager.deviceScanDidFind(it, ScanMethod.BonjourMethod) }
        // Gives the reported devices 300 ms before the scan is ended.
        Thread.sleep(300)
        manager.discoveryProvider.finishScan()
        // Waits up to 10 s for the site status; a missing entry reads as "null" in the returned
        // strings.
        done.await(10, TimeUnit.SECONDS)
        return listOf("controller", "in", "current").map { "$it ${heard[it]}" }
    }
}
