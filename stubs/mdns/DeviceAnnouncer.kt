/*
 * Stand-in for the switches and access points on the LAN that announce themselves over mDNS/DNS-SD:
 * one JmDNS responder on 127.0.0.1 that registers a `_csco-sb._tcp.local.` service per device, with
 * the TXT fields the app's Bonjour agents read (MACAddress, PIDVID, serialNo, hostname, fmVersion,
 * model, IPAddress, member, MDFID, SWTID; any given field is sent as it is; "port" sets the service
 * port, 443 by default).
 */
package mdns

import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

class DeviceAnnouncer(devices: List<Map<String, String>>) : AutoCloseable {

    private val jmdns: JmDNS = JmDNS.create(InetAddress.getByName(HOST), "announcer")

    init {
        devices.forEachIndexed { index, txt ->
            val name = txt["hostname"] ?: "device-$index"
            jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, txt["port"]?.toInt() ?: 443, 0, 0, txt - "port"))
        }
    }

    override fun close() = jmdns.close()

    companion object {
        const val HOST = "127.0.0.1"
        const val SERVICE_TYPE = "_csco-sb._tcp.local."
    }
}
