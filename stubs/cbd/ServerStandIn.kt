/*
 * Stands in for the on-premise management server that DataService and the server show-tech job
 * talk to: HTTPS on 127.0.0.1 (a free port), with a certificate for 127.0.0.1 signed by the
 * server's own CA (ServerCertificates), which the app must fetch and pin.
 *
 * Open to all:
 *   GET /ca.der                          the CA certificate (DER); its SHA-256 is in vars
 *   GET /api/v1/connection-parameters    {"port": .., "caPath": ..} (the app sends no token here)
 * Everything else needs "Authorization: Bearer <JWT>" (HS256, header "kid" = the access key id,
 * signed with the access key secret, not expired), else 401:
 *   /api/v1/data/<path>                  a store of JSON: GET answers what is stored (404 when
 *                                        nothing), POST and PUT store the body and answer it,
 *                                        DELETE removes it
 *   POST /api/v1/show-tech               body {"devices": [..]}: starts a show-tech job over that
 *                                        many devices; answers {"job-id": id}, or 400 for no device
 *   GET /api/v1/show-tech/status/<id>    {"status": "progress"|"succeeded"|"failed",
 *                                        "summary": {"total": n, "succeeded": k}}; each call
 *                                        finishes one more device
 *   GET /api/v1/show-tech/archive/<id>   the finished job's archive: a zip with one text file per
 *                                        device (409 while the job runs)
 *   an unknown job id: 404
 * Settings (the server step's keys): "accessKeyId", "accessKeySecret" (default "cbd-key",
 * "cbd-secret"), "failShowTech": true (jobs end "failed"), "data": {path: JSON} (the store's start).
 * vars: port (as text, as the app takes it), host, baseUrl, caPath, caSha256 (lowercase hex),
 * accessKeyId, accessKeySecret.
 */
package cbd

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ServerStandIn(private val spec: JSONObject = JSONObject()) : AutoCloseable {

    private class ShowTechJob(val devices: List<String>) {
        var succeeded = 0
    }

    private val keyId = spec.optString("accessKeyId", "cbd-key")
    private val secret = spec.optString("accessKeySecret", "cbd-secret")
    private val certificates = ServerCertificates()
    private val data = spec.optJSONObject("data") ?: JSONObject()
    private val jobs = Collections.synchronizedMap(mutableMapOf<String, ShowTechJob>())

    /** Every request received, as "METHOD path" and the HTTP status answered, oldest first. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val executor = Executors.newCachedThreadPool { Thread(it, "cbd-standin").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(certificates.serverContext)
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        executor = this@ServerStandIn.executor
        start()
    }

    val vars: JSONObject = JSONObject()
        .put("port", server.address.port.toString())
        .put("host", "127.0.0.1")
        .put("baseUrl", "https://127.0.0.1")
        .put("caPath", "/ca.der")
        .put("caSha256", MessageDigest.getInstance("SHA-256").digest(certificates.caDer).joinToString("") { "%02x".format(it) })
        .put("accessKeyId", keyId)
        .put("accessKeySecret", secret)

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod
        val body = String(exchange.requestBody.readBytes())
        val status = when {
            path == "/ca.der" -> reply(exchange, 200, certificates.caDer, "application/pkix-cert")
            path == "/api/v1/connection-parameters" ->
                reply(exchange, 200, JSONObject().put("port", server.address.port).put("caPath", "/ca.der"))
            !authorized(exchange.requestHeaders.getFirst("Authorization")) -> reply(exchange, 401, JSONObject().put("error", "Unauthorized"))
            path.startsWith("/api/v1/data/") -> store(exchange, method, path.removePrefix("/api/v1/data"), body)
            path == "/api/v1/show-tech" && method == "POST" -> startShowTech(exchange, body)
            path.startsWith("/api/v1/show-tech/status/") -> showTechStatus(exchange, path.substringAfterLast('/'))
            path.startsWith("/api/v1/show-tech/archive/") -> showTechArchive(exchange, path.substringAfterLast('/'))
            else -> reply(exchange, 404, JSONObject().put("error", "Not Found"))
        }
        requests.add("$method $path $status")
    }

    /** Whether [authorization] is a bearer JWT signed with the access key secret under its id, not expired. */
    private fun authorized(authorization: String?): Boolean {
        val parts = authorization?.removePrefix("Bearer ")?.split('.') ?: return false
        if (parts.size != 3) return false
        val decoder = Base64.getUrlDecoder()
        val header = runCatching { JSONObject(String(decoder.decode(parts[0]))) }.getOrNull() ?: return false
        val payload = runCatching { JSONObject(String(decoder.decode(parts[1]))) }.getOrNull() ?: return false
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()))
        return header.optString("alg") == "HS256" && header.optString("kid") == keyId && signature == parts[2] &&
            payload.optLong("exp") > System.currentTimeMillis() / 1000
    }

    private fun store(exchange: HttpExchange, method: String, key: String, body: String): Int = synchronized(data) {
        when (method) {
            "GET" -> data.opt(key)?.let { reply(exchange, 200, it) } ?: reply(exchange, 404, JSONObject().put("error", "Not Found"))
            "DELETE" -> reply(exchange, 200, data.remove(key) ?: JSONObject())
            else -> {
                val value = runCatching { JSONObject(body) }.getOrNull()
                    ?: return reply(exchange, 400, JSONObject().put("error", "JSON body expected"))
                data.put(key, value)
                reply(exchange, 200, value)
            }
        }
    }

    private fun startShowTech(exchange: HttpExchange, body: String): Int {
        val devices = runCatching { JSONObject(body).getJSONArray("devices") }.getOrNull()?.takeIf { it.length() > 0 }
            ?: return reply(exchange, 400, JSONObject().put("error", "devices expected"))
        val id = UUID.randomUUID().toString()
        jobs[id] = ShowTechJob((0 until devices.length()).map { devices.getString(it) })
        return reply(exchange, 200, JSONObject().put("job-id", id))
    }

    private fun showTechStatus(exchange: HttpExchange, id: String): Int {
        val job = jobs[id] ?: return reply(exchange, 404, JSONObject().put("error", "No job $id"))
        val status = synchronized(job) {
            if (job.succeeded < job.devices.size) job.succeeded++
            when {
                job.succeeded < job.devices.size -> "progress"
                spec.optBoolean("failShowTech") -> "failed"
                else -> "succeeded"
            }
        }
        return reply(exchange, 200, JSONObject().put("status", status)
            .put("summary", JSONObject().put("total", job.devices.size).put("succeeded", job.succeeded)))
    }

    private fun showTechArchive(exchange: HttpExchange, id: String): Int {
        val job = jobs[id] ?: return reply(exchange, 404, JSONObject().put("error", "No job $id"))
        if (job.succeeded < job.devices.size || spec.optBoolean("failShowTech")) {
            return reply(exchange, 409, JSONObject().put("error", "Job $id has no archive"))
        }
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for (device in job.devices) {
                out.putNextEntry(ZipEntry("show-tech-${device.replace(':', '-')}.txt"))
                out.write("show tech-support of $device\n".toByteArray())
                out.closeEntry()
            }
        }
        return reply(exchange, 200, zip.toByteArray(), "application/zip")
    }

    private fun reply(exchange: HttpExchange, status: Int, json: Any): Int =
        reply(exchange, status, json.toString().toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String): Int {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        return status
    }
}
