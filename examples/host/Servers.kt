package host

import org.json.JSONObject
import java.io.File

/**
 * The stand-in servers a scenario can start (`{"server": {"kind": ..., "as": name, ...}}`), each on
 * 127.0.0.1 with a free port. What a server tells about itself (its port, ...) is saved under
 * its name for later steps.
 */
object Servers {
    interface Running : AutoCloseable {
        val vars: JSONObject
    }

    private val kinds = mutableMapOf<String, (JSONObject, File) -> Running>()

    init {
        // A network device (switch, access point, controller) from a profile file under examples/;
        // the spec's other keys override the profile's.
        kinds["device"] = { spec, dir ->
            val overrides = JSONObject(spec.toString()).apply { remove("kind"); remove("as"); remove("profile") }
            val device = devices.DeviceStandIn(File(dir, spec.getString("profile")), overrides)
            object : Running {
                override val vars = device.vars
                override fun close() = device.close()
            }
        }
        // The ndt7 speed-test service; the ndt7 client's locate URL points at it while it runs.
        kinds["speedtest"] = { spec, _ ->
            val server = net.measurementlab.ndt7.server.SpeedTestServer(spec.optLong("testMillis", 2000), spec.optBoolean("located", true))
            System.setProperty(net.measurementlab.ndt7.android.NDTTest.LOCATE_URL_PROPERTY, server.locateUrl)
            object : Running {
                override val vars = JSONObject().put("port", server.port).put("locateUrl", server.locateUrl)
                override fun close() {
                    System.clearProperty(net.measurementlab.ndt7.android.NDTTest.LOCATE_URL_PROPERTY)
                    server.close()
                }
            }
        }
        // Devices announcing themselves over mDNS on 127.0.0.1; the app's JmDNS binds 127.0.0.1 too (JmDNS's own setting).
        kinds["mdns"] = { spec, _ ->
            val announced = spec.optJSONArray("devices") ?: org.json.JSONArray()
            System.setProperty("net.mdns.interface", mdns.DeviceAnnouncer.HOST)
            val announcer = mdns.DeviceAnnouncer((0 until announced.length()).map { i ->
                announced.getJSONObject(i).let { d -> d.keys().asSequence().associateWith { d.get(it).toString() } }
            })
            object : Running {
                override val vars = JSONObject().put("devices", announced.length())
                override fun close() {
                    System.clearProperty("net.mdns.interface")
                    announcer.close()
                }
            }
        }
        // The on-premise management server (HTTPS, its own CA, bearer JWT, show-tech jobs).
        kinds["cbd"] = { spec, _ ->
            val server = cbd.ServerStandIn(spec)
            object : Running {
                override val vars = server.vars
                override fun close() = server.close()
            }
        }
        // The firmware download cloud and its token service (the app goes there with asd_settings / asd_cloud_host = vars.host).
        kinds["asd"] = { spec, _ ->
            val cloud = cloud.FirmwareCloudStandIn(spec)
            object : Running {
                override val vars = cloud.vars
                override fun close() = cloud.close()
            }
        }
    }

    fun start(spec: JSONObject, dir: File): Running {
        val kind = spec.getString("kind")
        val starter = kinds[kind] ?: throw IllegalArgumentException("no stand-in server of kind $kind")
        return starter(spec, dir)
    }
}
