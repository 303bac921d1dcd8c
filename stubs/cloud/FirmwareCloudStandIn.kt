/*
 * Stands in for the firmware download cloud (ASD) and its OAuth token service, as the app's cloud
 * client sees them: HTTPS on 127.0.0.1 (a free port), with the loopback certificate the device
 * stand-ins serve. The app is pointed at it by the setting asd_settings / asd_cloud_host
 * ("127.0.0.1:<port>", vars.host).
 *
 *   POST /oauth2/default/v1/token         a form grant_type=client_credentials, client_id,
 *                                         client_secret: with the right client a new token
 *                                         {"access_token", "token_type": "Bearer", "expires_in"},
 *                                         else 401
 * Everything else needs "Authorization: Bearer <a token it issued>", else 401:
 *   POST /software/v1/metadata            JSON {pid, vid, serialNo, mdfid, swtid}: one release
 *                                         (version, its images and its release notes) for a
 *                                         device with pid, serialNo and mdfid, else no release
 *   POST /software/v1/download-links      JSON {.., transId, imageGuid}: a download (URL-encoded
 *                                         url and token) for an image of that transaction; an
 *                                         unknown image or transaction gives an entry with an
 *                                         exception and no url
 *   POST /files/<imageGuid>               a form X-Authentication-Control=<the download token>:
 *                                         the image's bytes (403 for a wrong token). A bundle
 *                                         (a .zip) holds the access point images ap1g5,
 *                                         ap1g5-capwap, ap1g8 and ap1g8-capwap
 *   GET /docs/<name>                      a release notes text
 * Settings (the server step's keys): "clientId", "clientSecret" (default "asd-client",
 * "asd-secret"), "version" (default "10.8.1.0"), "images": the release's images, each a name
 * or {"name", "deleted": true} for one the cloud lists as deleted and serves no link for
 * (default: a bundle, a root and a mesh access point image, a switch image and its language
 * file, and one deleted image).
 * vars: port, host (the setting's value), baseUrl, clientId, clientSecret, version, and live:
 * "downloads" (image name: times served).
 */
package cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FirmwareCloudStandIn(spec: JSONObject = JSONObject()) : AutoCloseable {

    private class Image(val guid: String, val name: String, val deleted: Boolean, val bytes: ByteArray)

    private val clientId = spec.optString("clientId", "asd-client")
    private val clientSecret = spec.optString("clientSecret", "asd-secret")
    private val version = spec.optString("version", "10.8.1.0")
    private val transId = UUID.randomUUID().toString()
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())
    private val downloadTokens = Collections.synchronizedMap(mutableMapOf<String, String>())

    private val images: List<Image> = (spec.optJSONArray("images")
        ?: JSONArray(listOf("CBW-Bundle-$version.zip", "ap1g5-ME-$version", "ap1g5-capwap-ME-$version", "cbs-fw-$version.bin",
            "cbs-fw-$version.lang", JSONObject().put("name", "ap1g5-ME-10.4.1.0").put("deleted", true)))).let { a ->
        (0 until a.length()).map { i ->
            val image = a.optJSONObject(i) ?: JSONObject().put("name", a.getString(i))
            val name = image.getString("name")
            Image("guid-${i + 1}", name, image.optBoolean("deleted"), if (name.endsWith(".zip")) bundle() else imageBytes(name))
        }
    }

    private val executor = Executors.newCachedThreadPool { Thread(it, "cloud-standin").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(devices.LoopbackCertificate.serverContext())
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        executor = this@FirmwareCloudStandIn.executor
        start()
    }

    private val baseUrl = "https://127.0.0.1:${server.address.port}"
    private val downloads = JSONObject()

    val vars: JSONObject = JSONObject()
        .put("port", server.address.port)
        .put("host", "127.0.0.1:${server.address.port}")
        .put("baseUrl", baseUrl)
        .put("clientId", clientId)
        .put("clientSecret", clientSecret)
        .put("version", version)
        .put("downloads", downloads)

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val body = String(exchange.requestBody.readBytes())
        when {
            path == "/oauth2/default/v1/token" && exchange.requestMethod == "POST" -> token(exchange, form(body))
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens ->
                reply(exchange, 401, JSONObject().put("error", "invalid_token"))
            path == "/software/v1/metadata" -> metadata(exchange, JSONObject(body))
            path == "/software/v1/download-links" -> downloadLinks(exchange, JSONObject(body))
            path.startsWith("/files/") -> file(exchange, path.removePrefix("/files/"), form(body))
            path.startsWith("/docs/") -> reply(exchange, 200, "Release notes of ${path.removePrefix("/docs/")}".toByteArray(), "text/plain")
            else -> reply(exchange, 404, JSONObject().put("error", "Not Found"))
        }
    }

    private fun token(exchange: HttpExchange, form: Map<String, String>) {
        if (form["grant_type"] != "client_credentials" || form["client_id"] != clientId || form["client_secret"] != clientSecret) {
            return reply(exchange, 401, JSONObject().put("error", "invalid_client"))
        }
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        reply(exchange, 200, JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600))
    }

    private fun metadata(exchange: HttpExchange, query: JSONObject) {
        val known = listOf("pid", "serialNo", "mdfid").all { query.optString(it).isNotEmpty() }
        val releases = JSONArray()
        if (known) {
            releases.put(JSONObject().put("version", version).put("fcsDate", "2024-05-01")
                .put("images", JSONArray(images.map { image ->
                    JSONObject().put("name", image.name).put("size", image.bytes.size.toString()).put("imageGuid", image.guid)
                        .put("imageDescription", "${image.name} for ${query.optString("pid")}")
                        .put("isDeleted", if (image.deleted) "Y" else "N")
                        .put("md5", digest("MD5", image.bytes)).put("sha512", digest("SHA-512", image.bytes))
                }))
                .put("docs", JSONArray().put(JSONObject().put("name", "Release notes $version")
                    .put("url", "$baseUrl/docs/release-notes-$version.pdf"))))
        }
        val tree = JSONObject().put("products", JSONArray().put(JSONObject().put("softwareTypes", JSONArray().put(
            JSONObject().put("operatingSystems", JSONArray().put(JSONObject().put("releases", releases)))))))
        reply(exchange, 200, JSONObject().put("metadataTransId", transId).put("metadata", JSONArray().put(tree)))
    }

    private fun downloadLinks(exchange: HttpExchange, query: JSONObject) {
        val image = images.firstOrNull { it.guid == query.optString("imageGuid") && !it.deleted }
        val download = JSONObject().put("imageGuid", query.optString("imageGuid"))
        if (image == null || query.optString("transId") != transId) {
            download.put("imageName", "").put("exception", JSONArray().put(JSONObject().put("code", "IMAGE_NOT_AVAILABLE")
                .put("message", "No image ${query.optString("imageGuid")} in this transaction")))
        } else {
            val token = UUID.randomUUID().toString()
            downloadTokens[image.guid] = token
            download.put("imageName", image.name).put("exception", JSONArray())
                .put("url", URLEncoder.encode("$baseUrl/files/${image.guid}", "UTF-8"))
                .put("token", URLEncoder.encode(token, "UTF-8"))
        }
        reply(exchange, 200, JSONObject().put("sessionId", UUID.randomUUID().toString()).put("downloads", JSONArray().put(download)))
    }

    private fun file(exchange: HttpExchange, guid: String, form: Map<String, String>) {
        val image = images.firstOrNull { it.guid == guid } ?: return reply(exchange, 404, JSONObject().put("error", "Not Found"))
        if (form["X-Authentication-Control"] == null || form["X-Authentication-Control"] != downloadTokens[guid]) {
            return reply(exchange, 403, JSONObject().put("error", "Download not authorized"))
        }
        synchronized(downloads) { downloads.put(image.name, downloads.optInt(image.name) + 1) }
        reply(exchange, 200, image.bytes, "application/octet-stream")
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun bundle(): ByteArray {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for (name in listOf("ap1g5", "ap1g5-capwap", "ap1g8", "ap1g8-capwap")) {
                out.putNextEntry(ZipEntry(name))
                out.write(imageBytes(name))
                out.closeEntry()
            }
        }
        return zip.toByteArray()
    }

    private fun imageBytes(name: String): ByteArray = ByteArray(256 * 1024) { i -> name[i % name.length].code.toByte() }

    private fun digest(algorithm: String, bytes: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) =
        reply(exchange, status, json.toString().toByteArray(), "application/json")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
