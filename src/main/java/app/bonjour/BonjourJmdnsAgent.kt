/*
 * Discovers devices on the local network by browsing one Bonjour service type with JmDNS for a
 * fixed time. startScan stops any earlier scan, resets discovery and takes the multicast lock. It
 * then starts a timer that, after SCAN_DURATION_MS, stops the scan, calls selectMasterAp and tells
 * the delegate. Separately, it creates the JmDNS instance on an IO coroutine. Each resolved
 * service becomes a Device built from its property bytes plus its first IPv4 address and goes to
 * onDeviceFound. A generation counter guarded by the agent's monitor discards a JmDNS instance
 * whose scan was stopped before it was ready.
 */
package app.bonjour

import android.content.Context
import com.beltaro.features.device.model.Device
import com.dravifen.CiscoLogger as AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener

class BonjourJmdnsAgent(context: Context, bonjourServiceAgentDelegate: DiscoveryDelegate) :
    DeviceDiscoveryAgent() {

    private val appContext: Context = context

    private val delegate: DiscoveryDelegate = bonjourServiceAgentDelegate

    override fun getContext(): Context = appContext

    override fun getDelegate(): DiscoveryDelegate = delegate

    /**
     * Assigned in init, so it exists before any scan registers it.
     */
    private lateinit var jmdnsListener: ServiceListener

    private var jmdns: JmDNS? = null

    /**
     * Ends the running scan; a scan stopped before that no longer reports a finish.
     */
    private var finishTimer: Job? = null

    /**
     * Raised by every stopScan call and only touched under the agent's lock; a JmDNS instance
     * created for an older value is closed and never stored.
     */
    private var scanGeneration = 0

    init {
        createListener()
    }

    private fun createListener() {
        jmdnsListener = object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent?) {
                val fullyQualifiedServiceName = event.toString()
                AppLogger.logDebug(
                    this::class.java.simpleName,
                    "BonjourJMDnsAgent serviceAdded $fullyQualifiedServiceName"
                )
            }

            override fun serviceRemoved(event: ServiceEvent?) {
                val fullyQualifiedServiceName = event.toString()
                AppLogger.logDebug(
                    this::class.java.simpleName,
                    "BonjourJMDnsAgent serviceRemoved $fullyQualifiedServiceName"
                )
            }

            override fun serviceResolved(event: ServiceEvent?) {
                if (event == null) {
                    AppLogger.logDebug(
                        this::class.java.simpleName,
                        "BonjourJMDnsAgent serviceResolved event is null"
                    )
                } else {
                    val fullyQualifiedServiceName = event.toString()
                    AppLogger.logDebug(
                        this::class.java.simpleName,
                        "resolveService serviceResolved $fullyQualifiedServiceName"
                    )
                    handleResolvedService(event)
                }
            }
        }
    }

    override fun startScan() {
        stopScan()

        // Read after stopScan has already raised the counter, so this value identifies the scan
        // being started.
        val generation = synchronized(this) { scanGeneration }

        resetDiscovery()

        AppLogger.logDebug(this::class.java.simpleName, "BonjourJMDnsAgent start browse")

        acquireMulticastLock()

        // Runs on an IO thread, so the delegate's onScanFinished is called off the main thread.
        finishTimer = CoroutineScope(Dispatchers.IO).launch {
            // Finish Scan after some time
            delay(SCAN_DURATION_MS)
            stopScan()
            selectMasterAp()
            delegate.onScanFinished()
        }

        CoroutineScope(Dispatchers.IO).launch {
            val created = withContext(Dispatchers.IO) {
                // Creating JmDNS opens network sockets and can block, so it runs on the IO
                // dispatcher rather than the caller's thread.
                JmDNS.create()
            }

            synchronized(this@BonjourJmdnsAgent) {
                // Example: this scan read 3, and if stopScan ran while JmDNS was being created,
                // the counter is now 4, so the new instance is closed and dropped.
                if (generation != scanGeneration) {
                    created.close()
                    return@launch
                }
                jmdns = created

                jmdns?.apply {
                    // The service type has to be fully qualified with the ".local." domain
                    addServiceListener(BonjourServiceType.CSCOSB.type + ".local.", jmdnsListener);
                }
            }
        }

        // Set before JmDNS exists, so a stopScan in that window still releases the multicast lock.
        setScanning(true)
    }

    override fun stopScan() {
        finishTimer?.cancel()
        synchronized(this) { scanGeneration++ }
        if (isScanning()) {
            setScanning(false)
            // Closing under the same lock the creation coroutine uses keeps it from storing an
            // instance after it has been closed here.
            synchronized(this) {
                jmdns?.close()
                jmdns = null
            }
            releaseMulticastLock()
        } else {
            AppLogger.logDebug(
                this::class.java.simpleName,
                "BonjourJMDnsAgent bonjour scan haven't started"
            )
        }
    }

    fun handleResolvedService(event: ServiceEvent) {
        with(event.info) {
            // Only properties with non-null bytes go into the map; a name without a value is left
            // out.
            val propsBytes = mutableMapOf<String, ByteArray>()
            @Suppress("DEPRECATION")
            val names = propertyNames
            while (names.hasMoreElements()) {
                val name = names.nextElement() as String
                getPropertyBytes(name)?.let { value -> propsBytes[name] = value }
            }
            val device = Device.Builder().buildFromBonjourService(propsBytes).build()
            // The first IPv4 address is used to reach the device; an event without one reports nothing,
            // so the device stays unregistered until an event brings one
            device.ipAddress = inet4Addresses.firstOrNull()?.hostAddress ?: return
            onDeviceFound(device)
        }
    }

}
