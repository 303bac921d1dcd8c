/*
 * Runs a queue of scan methods one after another and passes every device they report through one
 * filter before telling the delegate. startScan clears the previous run, fills pendingMethods and
 * starts its head. The Bonjour agent and the domain scan report back to this class through the
 * overrides below, and each onScanFinished drops the head and starts the next method. When the
 * queue empties, the delegate hears of the finish with the latest unauthorized flag. deviceHistory
 * and foundDevices are shared by all methods of one run, so a device found twice is passed on
 * once.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider

import android.content.Context
import android.os.Build
import app.bonjour.BonjourBrowserAgent
import app.bonjour.BonjourJmdnsAgent
import app.bonjour.DeviceDiscoveryAgent
import app.bonjour.DiscoveryDelegate as DeviceDiscoveryAgentDelegate
import app.device.net.MacAddressSetImpl
import app.device.net.addDevice
import app.device.net.clearDevices
import app.device.net.containsDevice
import network.NetworkUtils
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.features.device.model.Device
import com.beltaro.service.device.DeviceServices
import com.beltaro.service.device.autodiscovery.discoveryProvider.domain.DomainScan
import com.beltaro.service.device.autodiscovery.discoveryProvider.domain.DomainScanDelegate
import com.dravifen.CiscoLogger as Logger

class DeviceDiscoveryManager(
    val context: Context,
    private val delegate: DiscoveryDelegate,
    val siteId: String,
    private val deviceDriverService: DeviceServices = DeviceServices.instance,
) : DeviceDiscoveryAgentDelegate, DomainScanDelegate {

    /**
     * Latest value from onUnauthorized; only startScan clears it, so finishScan reports whatever
     * the current run has set.
     */
    private var wlcUnauthorized: Boolean = false
    // when set, bonjour results other than switches are ignored
    private var switchOnly: Boolean = false
    /**
     * Devices accepted in this run; handleFoundDevice checks it, so a device reported by several
     * methods is handled once.
     */
    private val deviceHistory = MacAddressSetImpl()
    /**
     * Accepted devices in arrival order; findController searches it, so an access point links only
     * to a controller that arrived before it.
     */
    private val foundDevices = mutableListOf<Device>()
    /**
     * Built on first use, choosing the JmDNS agent only above API 33. The first startScan touches
     * it through stopAllScans, so it is created then even when no Bonjour method is queued.
     */
    private val bonjourBrowser: DeviceDiscoveryAgent by lazy {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Logger.logVerbose(DeviceDiscoveryManager::class.java.simpleName, "init bonjourBrowser with BonjourJMDnsAgent")
            BonjourJmdnsAgent(context, this)
        }
        else {
            Logger.logVerbose(DeviceDiscoveryManager::class.java.simpleName, "init bonjourBrowser with BonjourBrowserAgent")
            BonjourBrowserAgent(context, this)
        }
    }
    private val domainScan: DomainScan = DomainScan(this, siteId)

    /**
     * Queue whose head is the method currently running; it stays there until dropCurrentMethod
     * removes index 0.
     */
    private val pendingMethods = mutableListOf<ScanMethod>()

    /**
     * Records the device, then either attaches an access point to a known controller through
     * setRootDevice or deletes its cached node data. The controller lookup runs before the device
     * joins foundDevices.
     */
    private fun addDevice(device: Device) {
        deviceHistory.addDevice(device)
        val controller =
            findController(device, foundDevices)
        if (controller != null) {
            // if controller already exists
            deviceDriverService.setRootDevice(device, controller)
        } else {
            // if controller does not exist
            deviceDriverService.deleteNodeCache(device)
        }
        foundDevices.add(device)
    }

    private fun resetDevices() {
        deviceHistory.clearDevices()
        foundDevices.clear()
    }

    /**
     * Does nothing on an empty queue, for example when finishScan has already cleared it and a
     * late onScanFinished arrives.
     */
    private fun dropCurrentMethod() {
        if (pendingMethods.isNotEmpty())
            pendingMethods.removeAt(0)
    }

    /**
     * With the queue [Bonjour, Domain("x")], the first call leaves [Domain("x")] and starts the
     * domain scan. The second call empties the queue and reports the finish.
     */
    private fun advanceScan() {
        dropCurrentMethod()
        if (pendingMethods.isEmpty())
            delegate.deviceScanDidFinishScanning(wlcUnauthorized)
        else {
            startNextMethod()
        }
    }

    // an access point belongs to the first wireless controller found so far
    private fun findController(device: Device, devices: List<Device>): Device? {
        if (device.getNodeType() == NodeType.Wap) {
            return devices.firstOrNull { d -> d.getNodeType() == NodeType.Wlc }
        }

        return null
    }

    /**
     * Drops records lacking a pid or serial number, or lacking an IPv4 host, before any state
     * changes.
     */
    private fun handleFoundDevice(device: Device, scanMethod: ScanMethod) {
        if (device.pid.isEmpty() || device.serialNo.isEmpty()) {
            Logger.logWarning(
                DeviceDiscoveryManager::class.java.simpleName,
                "DeviceDiscoveryManager find device $device with empty pid or serial number, ignore it"
            )
            return
        }

        // An address may name its port ("host:port"), as a device record's may.
        if (!NetworkUtils.isIpv4Address(device.ipAddress.substringBefore(':'))) {
            Logger.logWarning(
                DeviceDiscoveryManager::class.java.simpleName,
                "DeviceDiscoveryManager find device $device with no ipv4 address, ignore it"
            )
            return
        }

        // Only a new device gets the site id and is stored. An unsupported device still enters the
        // history, so its repeats are skipped without another log line.
        if (!deviceHistory.containsDevice(device)) {
            device.siteId = this.siteId
            addDevice(device)
            if (deviceDriverService.getDriver(device) != null) {
                delegate.deviceScanDidFind(device, scanMethod)
            } else {
                Logger.logVerbose(DeviceDiscoveryManager::class.java.simpleName, "Discovery find unsupported device: ${device.macAddress} with pid: ${device.pid}")
            }
        }
    }

    /**
     * Bonjour and domain methods move on only when onScanFinished is called back. ArpMethod has no
     * scanner here and advances at once.
     */
    private fun runScanMethod(method: ScanMethod) {
        when (method) {
            is ScanMethod.BonjourMethod -> {
                bonjourBrowser.startScan()
            }
            is ScanMethod.DomainMethod -> {
                domainScan.startScan(method.domain)
            }
            is ScanMethod.ArpMethod -> {
                advanceScan()
            }
        }
    }

    override fun onScanFinished() {
        advanceScan()
    }

    override fun onDeviceFound(device: Device) {
        // Domain results carry a DomainMethod with an empty domain, so the delegate learns the
        // kind of method but not which domain produced the device.
        handleFoundDevice(device, ScanMethod.DomainMethod(""))
    }

    override fun onDeviceDiscovered(device: Device) {
        // The switch filter applies only to Bonjour results; domain results pass regardless.
        if (switchOnly && !device.isSwitch) return
        handleFoundDevice(device, ScanMethod.BonjourMethod)
    }

    override fun onUnauthorized(unauthorized: Boolean) {
        this.wlcUnauthorized = unauthorized
    }

    private fun startNextMethod() {
        // Leaves the method in the queue while it runs; an empty queue starts nothing.
        pendingMethods.firstOrNull()?.let { runScanMethod(it) }
    }

    /**
     * Stops both scanners whether or not they are running, and empties the queue so later
     * callbacks find nothing to advance.
     */
    private fun stopAllScans() {
        stopBonjourBrowser()
        stopDomainScan()
        pendingMethods.clear()
    }

    private fun stopBonjourBrowser() {
        bonjourBrowser.stopScan()
    }

    private fun stopDomainScan() {
        domainScan.cancelScan()
    }

    /**
     * Reports the finish right away, without waiting for scanners to confirm they stopped.
     */
    fun finishScan() {
        stopAllScans()
        delegate.deviceScanDidFinishScanning(wlcUnauthorized)
    }

    fun enableSwitchOnly(switchOnly: Boolean) {
        this.switchOnly = switchOnly
    }

    /**
     * Clears the flag, scanners and device history before queuing the new methods. An empty list
     * starts nothing and never reports a finish.
     */
    fun startScan(methods: List<ScanMethod>) {
        wlcUnauthorized = false
        stopAllScans()
        resetDevices()
        pendingMethods.addAll(methods)

        startNextMethod()
    }
}
