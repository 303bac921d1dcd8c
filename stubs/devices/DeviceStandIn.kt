/*
 * Stands in for a network device (a switch, an access point, or the controller of a site's access
 * points) as the app's device client sees it: HTTP and HTTPS on 127.0.0.1, each on a free port.
 *
 * It starts from a profile file (a JSON object):
 *   "model", "mac", "serial", ...   what the device is (its plain values are returned in vars,
 *                                   with the ports and the addresses)
 *   "username", "password"          its login: every data request needs it as Basic authorization,
 *                                   (with "changeLogins": true, a write to /config/credential adds or
 *                                   changes a user's login and a delete there removes it: the JSON
 *                                   "users" or the XML entries)
 *                                   else 401 (with SYS_ERR_AAA_PASSWORD_AGING in the body when
 *                                   "passwordExpired" is true)
 *   "session"                       "sessionID": a login GET /System.xml?action=login&user=&password=
 *                                   answers an XML ActionStatus ("loginStatus": {"code", "text"},
 *                                   default 0 "OK") and a sessionID header; data requests then need
 *                                   that header (none: 401; an unknown one: the XML statusCode 4).
 *                                   "cookie": GET /restapi/home_login sets a cookie, a POST of
 *                                   {"method":"home_login","param":{"name","password"}} with it
 *                                   logs it in; data requests need that cookie (else 401).
 *                                   Paths ending in /login are login checks: they need no session,
 *                                   GET answers 200 when the login is right, and a write of a JSON
 *                                   "username" and "password" 200 when they are a login, else 401.
 *   "resources": {path: JSON}       what GET answers (a string is answered as text). A key may carry
 *                                   parameters as a query ("/state/x?mac=AA:..", "?filter=GE3"): it
 *                                   answers the requests that carry them all, before the bare path.
 *                                   POST/PUT/PATCH/DELETE (or "?action=create|delete") create,
 *                                   replace, merge or delete: the body's "new" (delete: "old"), else
 *                                   the body without "isOldFirmware". Arrays are appended to or
 *                                   have the matching entries removed. Non-JSON bodies change
 *                                   nothing. /config/macfilter and /config/radius keep what they
 *                                   are sent as their reads show it (readKeys): each sent entry
 *                                   replaces (delete: removes) the one of its MAC or server index.
 *   "replies": {path: JSON}         what any other request to path answers instead (an operation,
 *                                   or a write that asks for data); it changes nothing. A key's
 *                                   parameters may also be the JSON body's plain fields.
 *   "files": {path: text}           files a GET downloads; a multipart POST is an upload (vars
 *                                   "uploads", live: file name to request size).
 *   "pages": {path: text}           the access point's web pages, open to all, except
 *                                   /screens/preframeset.html: the brown-field login page, which
 *                                   needs the login and the cookie it sets on a first 401.
 *   "failures": {path: n}           the first n requests to path that pass the login answer 500.
 * A reply with no body is answered with status 200 and an empty body.
 * What the device was sent shows in vars as "written" (live): for each "METHOD path" of a write or
 * an operation that passed the login, or of a form posted to a page, the bodies received, oldest
 * first (JSON or a form parsed into an object, else text).
 */
package devices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors

class DeviceStandIn(profileFile: File, overrides: JSONObject = JSONObject()) : AutoCloseable {

    private val profile = JSONObject(profileFile.readText()).apply {
        for (key in overrides.keys()) put(key, overrides.get(key))
    }
    private val resources = profile.optJSONObject("resources") ?: JSONObject()
    private val failures = profile.optJSONObject("failures") ?: JSONObject()
    private val sessions = Collections.synchronizedSet(mutableSetOf<String>())
    private val cookies = Collections.synchronizedMap(mutableMapOf<String, Boolean>())

    /** The device's users and their passwords: the profile's login, then as written to /config/credential. */
    private val logins = Collections.synchronizedMap(mutableMapOf(profile.optString("username") to profile.optString("password")))

    /** The keys reads show for the keys the app writes to the MAC filter and the RADIUS servers. */
    private val readKeys = mapOf(
        "macaddress" to "macAddress", "description" to "desc", "listtype" to "filterTypeInt",
        "radius_serverIp" to "radiusServerIp", "networkuser_auth" to "networkUserAuth", "management_auth" to "managementAuth",
        "startservice_rad" to "startServerRad", "radius_portNum" to "radiusPortNum", "radius_serverTimeout" to "radiusServerTimeout",
        "radius_sharedkey" to "radiusSharedKey", "radius_confirmsharedKey" to "radiusConfirmSharedKey", "radAuth_pswd" to "radAuthPwd",
        "radius_serverIp_acc" to "radiusServerIp", "networkuser_acc" to "networkUserAuth", "management_acc" to "managementAuth",
        "startservice_rAcc" to "startServerRad", "radius_portNum_acc" to "radiusPortNum",
        "radius_serverTimeout_acc" to "radiusServerTimeout", "radius_sharedkey_acc" to "radiusSharedKey",
        "radius_confirmsharedKey_acc" to "radiusConfirmSharedKey", "radAcc_pswd" to "radAuthPwd"
    )

    /** Every request received, as "METHOD path?query", oldest first. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The body of each request in [requests], as text. */
    val bodies: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The writes and operations received: "METHOD path" to the list of their bodies (kept live in [vars]). */
    private val written = JSONObject()

    /** Files received by upload: file name to size. */
    val uploads: MutableMap<String, Int> = Collections.synchronizedMap(mutableMapOf())

    private val executor = Executors.newCachedThreadPool { Thread(it, "device-standin").apply { isDaemon = true } }
    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(LoopbackCertificate.serverContext())
    }

    init {
        for (server in listOf(http, https)) {
            server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            server.executor = executor
            server.start()
        }
    }

    /**
     * What a scenario needs: the ports, the addresses a device record takes, and the profile's
     * plain values (model, mac, serial, username, password, ...).
     */
    val vars: JSONObject = JSONObject().apply {
        for (key in profile.keys()) if (key != "about") profile.get(key).takeIf { it !is JSONObject && it !is JSONArray }?.let { put(key, it) }
        put("port", https.address.port)
        put("httpPort", http.address.port)
        put("address", "127.0.0.1:${https.address.port}")
        put("httpAddress", "http://127.0.0.1:${http.address.port}")
        put("uploads", JSONObject())
        put("written", written)
    }

    override fun close() {
        http.stop(0)
        https.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery
        val body = exchange.requestBody.readBytes()
        val sent = fields(body)
        val replyKey = profile.optJSONObject("replies")?.let { heldKey(it, path, parameters(query) + sent) }
        synchronized(requests) {
            requests.add(exchange.requestMethod + " " + path + (query?.let { "?$it" } ?: ""))
            bodies.add(String(body))
        }
        when {
            path == "/System.xml" && query?.startsWith("action=login") == true -> sessionLogin(exchange, query)
            path == "/restapi/home_login" -> cookieLogin(exchange, body)
            path == "/screens/preframeset.html" -> brownFieldPage(exchange)
            profile.optJSONObject("pages")?.has(path) == true -> (if (exchange.requestMethod == "GET") Unit else record(exchange, path, body))
                .also { reply(exchange, 200, profile.getJSONObject("pages").getString(path), "text/html") }
            !loggedIn(exchange) -> reply(exchange, 401,
                if (profile.optBoolean("passwordExpired")) "SYS_ERR_AAA_PASSWORD_AGING" else "Unauthorized")
            !path.endsWith("/login") && !hasSession(exchange) -> Unit
            failures.optInt(path) > 0 -> {
                failures.put(path, failures.optInt(path) - 1)
                reply(exchange, 500, "")
            }
            exchange.requestMethod == "GET" && profile.optJSONObject("files")?.has(path) == true ->
                reply(exchange, 200, profile.getJSONObject("files").getString(path), "application/octet-stream")
            exchange.requestMethod == "GET" -> read(exchange, path, query)
            exchange.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/") == true -> upload(exchange, path, body)
            path.endsWith("/login") && "username" in sent && "password" in sent ->
                reply(exchange, if (logins[sent.getValue("username")] == sent["password"]) 200 else 401, "")
            replyKey != null -> record(exchange, path, body)
                .also { reply(exchange, 200, profile.getJSONObject("replies").get(replyKey).toString()) }
            path.startsWith("/operation/") -> record(exchange, path, body).also { reply(exchange, 200, "") }
            else -> record(exchange, path, body).also {
                if (path.endsWith("/config/credential") && profile.optBoolean("changeLogins")) changeLogins(exchange.requestMethod, String(body))
                write(exchange, path, query, String(body))
            }
        }
    }

    private fun record(exchange: HttpExchange, path: String, body: ByteArray) {
        val text = String(body)
        val form = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
        val value = if (form) JSONObject().apply {
            for (pair in text.split('&').filter { it.isNotEmpty() }) {
                put(URLDecoder.decode(pair.substringBefore('='), "UTF-8"), URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8"))
            }
        } else runCatching { org.json.JSONTokener(text).nextValue() }.getOrNull()?.takeIf { it is JSONObject || it is JSONArray } ?: text
        synchronized(written) {
            val key = exchange.requestMethod + " " + path
            (written.optJSONArray(key) ?: JSONArray().also { written.put(key, it) }).put(value)
        }
    }

    private fun loggedIn(exchange: HttpExchange): Boolean {
        val authorization = exchange.requestHeaders.getFirst("Authorization") ?: return false
        if (!authorization.startsWith("Basic ")) return false
        val login = String(Base64.getDecoder().decode(authorization.removePrefix("Basic ").trim()))
        return logins[login.substringBefore(':')]?.let { it == login.substringAfter(':') } == true
    }

    private fun changeLogins(method: String, body: String) {
        val json = runCatching { JSONObject(body) }.getOrNull()
        if (json != null) {
            val users = (json.optJSONObject("new") ?: json.optJSONObject("old"))?.optJSONArray("users") ?: return
            for (i in 0 until users.length()) users.getJSONObject(i).let {
                if (method == "DELETE") logins.remove(it.optString("userName")) else logins[it.optString("userName")] = it.optString("password")
            }
            return
        }
        val delete = body.contains("action=\"delete\"")
        for (entry in Regex("<userName>(.*?)</userName>\\s*<(?:password|oldPassword)>\\$?(.*?)</\\w+>(?:\\s*<newPassword>(.*?)</newPassword>)?").findAll(body)) {
            val (user, password, newPassword) = entry.destructured
            if (delete) logins.remove(user) else logins[user] = newPassword.ifEmpty { password }
        }
    }

    /** Whether the request carries the session its device kind needs; if not, the answer is sent. */
    private fun hasSession(exchange: HttpExchange): Boolean = when (profile.optString("session")) {
        "sessionID" -> {
            val id = exchange.requestHeaders.getFirst("sessionID")
            when {
                id == null -> false.also { reply(exchange, 401, "Unauthorized") }
                id !in sessions -> false.also { reply(exchange, 200, actionStatus(4, "Invalid token"), "text/xml") }
                else -> true
            }
        }
        "cookie" -> (cookies[cookieOf(exchange.requestHeaders.getFirst("Cookie"))] == true)
            .also { if (!it) reply(exchange, 401, "Unauthorized") }
        else -> true
    }

    private fun sessionLogin(exchange: HttpExchange, query: String) {
        val params = parameters(query)
        if (params["user"] == null || logins[params["user"]] != params["password"]) {
            return reply(exchange, 200, actionStatus(3, "Bad user name or password"), "text/xml")
        }
        val status = profile.optJSONObject("loginStatus") ?: JSONObject().put("code", 0).put("text", "OK")
        val id = UUID.randomUUID().toString()
        sessions.add(id)
        exchange.responseHeaders.add("sessionID", id)
        reply(exchange, 200, actionStatus(status.getInt("code"), status.getString("text")), "text/xml")
    }

    private fun cookieLogin(exchange: HttpExchange, body: ByteArray) {
        if (exchange.requestMethod == "GET") {
            val cookie = UUID.randomUUID().toString()
            cookies[cookie] = false
            exchange.responseHeaders.add("Set-Cookie", "session=$cookie; Path=/")
            return reply(exchange, 200, "")
        }
        val cookie = cookieOf(exchange.requestHeaders.getFirst("Cookie"))
        val param = runCatching { JSONObject(String(body)).getJSONObject("param") }.getOrNull()
        if (cookie !in cookies || param == null || logins[param.optString("name")] != param.optString("password")) {
            return reply(exchange, 401, "Unauthorized")
        }
        cookies[cookie!!] = true
        reply(exchange, 200, "{}")
    }

    private fun brownFieldPage(exchange: HttpExchange) {
        val cookie = cookieOf(exchange.requestHeaders.getFirst("Cookie"))
        if (!loggedIn(exchange) || cookie !in cookies) {
            val fresh = UUID.randomUUID().toString()
            cookies[fresh] = true
            exchange.responseHeaders.add("Set-Cookie", "session=$fresh; Path=/")
            return reply(exchange, 401, "Unauthorized")
        }
        reply(exchange, 200, profile.optJSONObject("pages")?.optString("/screens/preframeset.html") ?: "", "text/html")
    }

    private fun read(exchange: HttpExchange, path: String, query: String?) {
        val value = heldKey(resources, path, parameters(query))?.let { resources.get(it) }
            ?: return if (path.endsWith("/login")) reply(exchange, 200, "") else reply(exchange, 404, "Not Found")
        reply(exchange, 200, value.toString())
    }

    /**
     * The key of what [held] has for a request to [path] with [params]: of the keys for the path
     * (bare, or with some parameters as a query: "/state/x?mac=AA:.."), the one that carries the
     * most parameters, all of them the request's; null when there is none.
     */
    private fun heldKey(held: JSONObject, path: String, params: Map<String, String>): String? =
        held.keys().asSequence().filter { it.substringBefore('?') == path }
            .map { it to parameters(it.substringAfter('?', "")) }
            .filter { (_, wanted) -> wanted.all { (name, value) -> params[name] == value } }
            .maxByOrNull { it.second.size }?.first

    /** A query's parameters, decoded. */
    private fun parameters(query: String?): Map<String, String> = query.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /** The plain fields of a JSON object body, as text; none for other bodies. */
    private fun fields(body: ByteArray): Map<String, String> = runCatching { JSONObject(String(body)) }.getOrNull()?.let { json ->
        json.keys().asSequence().filter { json.get(it) !is JSONObject && json.get(it) !is JSONArray }.associateWith { json.get(it).toString() }
    } ?: emptyMap()

    private fun write(exchange: HttpExchange, path: String, query: String?, body: String) {
        val action = parameters(query)["action"]
            ?: mapOf("POST" to "create", "PUT" to "replace", "PATCH" to "merge", "DELETE" to "delete")[exchange.requestMethod]
        val json = runCatching { JSONObject(body) }.getOrNull()
        if (json != null) {
            val payload = json.opt(if (action == "delete") "old" else "new") ?: JSONObject(body).apply { remove("isOldFirmware") }
            val key = heldKey(resources, path, parameters(query)) ?: path
            synchronized(resources) {
                val current = resources.opt(key)
                val shaped = readShaped(path, action, current, payload)
                if (shaped != null) resources.put(key, shaped) else when (action) {
                    "replace" -> resources.put(key, payload)
                    "merge" -> resources.put(key, merged(current, payload))
                    "create" -> resources.put(key, created(current, payload))
                    "delete" -> deleted(current, payload).let { if (it == null) resources.remove(key) else resources.put(key, it) }
                }
            }
        }
        reply(exchange, 200, "")
    }

    /** Whether two ids are one: the same number however written (1 and 1.0), else the same text in any case. */
    private fun sameId(a: Any?, b: Any?): Boolean = a.toString().equals(b.toString(), ignoreCase = true) ||
        a.toString().toDoubleOrNull()?.let { it == b.toString().toDoubleOrNull() } == true

    /**
     * A write to a list the device keeps in its read shape, not as sent (the MAC filter, the RADIUS
     * servers): the resource with the sent entries, their keys renamed as reads show them, each in
     * place of the entry with the same MAC address or server index, else added (a delete only
     * removes those); null for other paths.
     */
    private fun readShaped(path: String, action: String?, current: Any?, payload: Any): Any? {
        if (payload !is JSONObject) return null
        val (list, sent, id) = when (path) {
            "/config/macfilter" -> Triple(null, JSONArray().put(payload), "macAddress")
            "/config/radius" -> Triple(if (payload.optBoolean("isAuthRadius")) "authRadiusList" else "costRadiusList",
                payload.optJSONArray("radiusData") ?: return null, "serverIndex")
            else -> return null
        }
        val entries = (0 until sent.length()).map { i ->
            sent.getJSONObject(i).let { entry -> JSONObject().apply { for (key in entry.keys()) put(readKeys[key] ?: key, entry.get(key)) } }
        }
        val old = (if (list == null) current as? JSONArray else (current as? JSONObject)?.optJSONArray(list)) ?: JSONArray()
        val kept = JSONArray()
        val rest = entries.toMutableList()
        for (i in 0 until old.length()) {
            val entry = old.optJSONObject(i) ?: continue
            val same = rest.firstOrNull { sameId(it.opt(id), entry.opt(id)) }
            if (same == null) {
                kept.put(entry)
                continue
            }
            rest.remove(same)
            if (action != "delete") kept.put(same)
        }
        if (action != "delete") rest.forEach { kept.put(it) }
        return if (list == null) kept else (current as? JSONObject ?: JSONObject()).put(list, kept)
    }

    private fun merged(current: Any?, payload: Any): Any {
        if (current !is JSONObject || payload !is JSONObject) return payload
        for (key in payload.keys()) current.put(key, payload.get(key))
        return current
    }

    private fun created(current: Any?, payload: Any): Any = when {
        current is JSONArray -> current.apply { if (payload is JSONArray) for (i in 0 until payload.length()) put(payload.get(i)) else put(payload) }
        current is JSONObject && payload is JSONObject -> current.apply {
            for (key in payload.keys()) {
                val list = optJSONArray(key)
                if (list != null) created(list, payload.get(key)) else put(key, payload.get(key))
            }
        }
        else -> payload
    }

    /** What stays after deleting [payload]: matching array entries go; a whole resource goes (null). */
    private fun deleted(current: Any?, payload: Any): Any? = when {
        current is JSONArray -> JSONArray().apply {
            val gone = if (payload is JSONArray) (0 until payload.length()).map { payload.get(it) } else listOf(payload)
            for (i in 0 until current.length()) if (gone.none { matches(current.get(i), it) }) put(current.get(i))
        }
        current is JSONObject && payload is JSONObject && payload.keys().asSequence().any { current.optJSONArray(it) != null } ->
            current.apply { for (key in payload.keys()) optJSONArray(key)?.let { put(key, deleted(it, payload.get(key))) } }
        else -> null
    }

    /** An entry matches when it holds every key of [wanted] (letter case aside) with the same value ([sameId]). */
    private fun matches(entry: Any?, wanted: Any?): Boolean {
        if (entry !is JSONObject || wanted !is JSONObject) return entry.toString() == wanted.toString()
        return wanted.keys().asSequence().all { key ->
            val same = entry.keys().asSequence().firstOrNull { it.equals(key, ignoreCase = true) }
            same != null && sameId(entry.get(same), wanted.get(key))
        }
    }

    private fun upload(exchange: HttpExchange, path: String, body: ByteArray) {
        val text = String(body, Charsets.ISO_8859_1)
        val name = Regex("filename=\"([^\"]*)\"").find(text)?.groupValues?.get(1) ?: "upload"
        uploads[name] = body.size
        synchronized(vars) { vars.getJSONObject("uploads").put(name, body.size) }
        reply(exchange, 200, profile.optJSONObject("replies")?.opt(path)?.toString() ?: "")
    }

    private fun cookieOf(header: String?): String? =
        header?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("session=") }?.substringAfter('=')

    private fun actionStatus(code: Int, text: String) =
        "<?xml version='1.0' encoding='UTF-8'?><ResponseData><ActionStatus><statusCode>$code</statusCode>" +
            "<statusString>$text</statusString></ActionStatus></ResponseData>"

    private fun reply(exchange: HttpExchange, status: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
