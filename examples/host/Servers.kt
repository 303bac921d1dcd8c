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

    fun start(spec: JSONObject, dir: File): Running {
        val kind = spec.getString("kind")
        val starter = kinds[kind] ?: throw IllegalArgumentException("no stand-in server of kind $kind")
        return starter(spec, dir)
    }
}
