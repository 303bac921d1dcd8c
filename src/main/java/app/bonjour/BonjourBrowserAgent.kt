/*
 * Finds devices on the local network over DNS-SD with Android's NsdManager and passes them to the
 * shared discovery logic in DeviceDiscoveryAgent. startScan stops any running scan, clears earlier
 * results, takes the multicast lock and starts browsing. Each found service is resolved on its own
 * thread, one resolve at a time, and each resolved service becomes a Device handed to
 * onDeviceFound. A coroutine started when discovery begins ends the scan after SCAN_DURATION_MS,
 * picks the master AP and tells the delegate the scan has finished. Both listeners are built in
 * init, so they exist before any scan can use them.
 */
package app.bonjour

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.beltaro.features.device.model.Device
import com.dravifen.CiscoLogger
import java.net.InetAddress
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class BonjourBrowserAgent(private val context: Context, private val delegate: DiscoveryDelegate) : DeviceDiscoveryAgent() {

    private lateinit var nsdListener: NsdManager.DiscoveryListener
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Holds a single permit, so at most one resolveService call is outstanding; the permit is
     * taken before a resolve and given back by the resolve listener's callbacks.
     */
    val resolveSemaphore = Semaphore(1)
    lateinit var resolveListener: NsdManager.ResolveListener
        private set

    init {
        createDiscoveryListener()
        createResolveListener()
    }

    override fun getDelegate(): DiscoveryDelegate {
        return delegate
    }

    override fun getContext(): Context {
        return context
    }

    override fun startScan() {
        // Stopping first cancels any pending finish timer and releases the multicast lock held by
        // an earlier scan, so a repeated start does not leave two discoveries running or a lock
        // taken twice.
        stopScan()
        resetDiscovery()
        CiscoLogger.logCore.logDebug(BonjourBrowserAgent::class.java.simpleName, "BonjourBrowserAgent start bonjour scan")
        acquireMulticastLock()
        // The lock is taken before browsing so that multicast replies reach the app, and the
        // scanning flag is set only after the discovery request is made.
        nsdManager.discoverServices(BonjourServiceType.CSCOSB.type, NsdManager.PROTOCOL_DNS_SD, nsdListener)
        setScanning(true)
    }

    override fun stopScan() {
        finishTimer?.cancel()
        // Only an active scan stops discovery and releases the lock, so a second call only logs.
        if (isScanning()) {
            setScanning(false)
            CiscoLogger.logCore.logDebug(BonjourBrowserAgent::class.java.simpleName, "BonjourBrowserAgent stop bonjour scan")
            nsdManager.stopServiceDiscovery(nsdListener)
            releaseMulticastLock()
        } else {
            CiscoLogger.logCore.logDebug(BonjourBrowserAgent::class.java.simpleName, "BonjourBrowserAgent bonjour scan haven't started")
        }
    }

    /**
     * Ends the running scan; a scan stopped before that no longer reports a finish.
     */
    private var finishTimer: Job? = null

    private fun createDiscoveryListener() {
        nsdListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                CiscoLogger.logCore.logDebug(this::class.java.simpleName, "BonjourBrowserAgent onDiscoveryStarted")
                // End the scan after a fixed time and report the collected devices
                finishTimer = CoroutineScope(Dispatchers.IO).launch {
                    delay(SCAN_DURATION_MS)
                    // Cancelling this job from inside stopScan does not stop the calls that
                    // follow, since none of them suspends.
                    stopScan()
                    selectMasterAp()
                    getDelegate().onScanFinished()
                }
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                CiscoLogger.logCore.logDebug(this::class.java.simpleName, "BonjourBrowserAgent onServiceFound $service")
                // A new thread per service blocks on the semaphore, which keeps the discovery
                // callback free while resolves queue up one by one.
                thread {
                    resolveSemaphore.acquire()
                    nsdManager.resolveService(service, resolveListener)
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                CiscoLogger.logCore.logInfo(this::class.java.simpleName, "BonjourBrowserAgent onServiceLost")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                CiscoLogger.logCore.logDebug(this::class.java.simpleName, "BonjourBrowserAgent onDiscoveryStopped")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                CiscoLogger.logCore.logError(this::class.java.simpleName, "BonjourBrowserAgent onStartDiscoveryFailed")
                stopScan()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                CiscoLogger.logCore.logError(this::class.java.simpleName, "BonjourBrowserAgent onStopDiscoveryFailed")
                stopScan()
            }
        }
    }

    fun createResolveListener() {
        resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                CiscoLogger.logCore.logError(this::class.java.simpleName, "BonjourBrowserAgent onResolveFailed with serviceInfo: $serviceInfo, errorCode: $errorCode")
                resolveSemaphore.release()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                CiscoLogger.logCore.logDebug(this::class.java.simpleName, "BonjourBrowserAgent onServiceResolved success with serviceInfo: $serviceInfo")
                serviceInfo?.let {
                    val host: InetAddress = it.host
                    val attributes: Map<String, ByteArray> = it.attributes
                    // The service's TXT attributes fill in the device fields and the resolved host
                    // supplies its IP address; onDeviceFound then drops devices already seen in
                    // this scan.
                    var device = Device.Builder().buildFromBonjourService(attributes).build()
                    var ip: String = host.hostAddress
                    device.ipAddress = ip
                    onDeviceFound(device)
                    resolveSemaphore.release()
                }
            }
        }
    }
}
