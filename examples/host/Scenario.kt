package host

import android.content.ClipboardManager
import android.content.Intent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * Runs one scenario file: a JSON object whose "steps" are calls of native modules
 * (`{"call": "Module.method", "args": [...]}`) and host actions (start an activity, answer a
 * permission request, deliver a push message, ...; see README). Every promise result, callback,
 * event and host observation is printed as one JSON line. A step's "expect" lists JSON objects
 * that lines printed during the step must contain: the step runs until they are printed, and a
 * step that reads state (a "show", or a call marked "reads") is read again until they are, at
 * most [EXPECT_MILLIS]; [run] is false when one is missing.
 */
class Scenario(private val file: File, private val print: (String) -> Unit = ::println) {

    private val vars = JSONObject()
    private val stepLines = mutableListOf<JSONObject>()
    private var step = 0
    private val servers = mutableListOf<AutoCloseable>()
    private val context = RuntimeEnvironment.getApplication()
    private val js = JsHost(::emit)
    private val phone = PhoneHost(context, ::emit)
    private var ok = true

    /** While a step reads state again, what it read ("show" or its call's answer) is held: only the last reading is printed. */
    @Volatile private var reading: String? = null
    private val held = mutableListOf<JSONObject>()

    private fun emit(line: JSONObject) {
        val shown = JSONObject().put("step", step)
        for (key in line.keys()) shown.put(key, line.get(key))
        synchronized(stepLines) {
            stepLines.add(shown)
            if (reading != null && (line.has("show") || line.opt("call") == reading)) held.add(shown)
            else print(shown.toString())
        }
    }

    fun run(): Boolean {
        val scenario = JSONObject(file.readText())
        val steps = scenario.getJSONArray("steps")
        try {
            for (i in 0 until steps.length()) {
                step = i + 1
                synchronized(stepLines) { stepLines.clear() }
                var s = substitute(steps.getJSONObject(i)) as JSONObject
                val end = System.currentTimeMillis() + EXPECT_MILLIS
                reading = if (s.has("show")) "show" else if (s.optBoolean("reads")) s.getString("call") else null
                runStep(s)
                while (missing(s.optJSONArray("expect")).isNotEmpty() && System.currentTimeMillis() < end) {
                    if (reading == null) pump(100) else {
                        synchronized(stepLines) { stepLines.removeAll(held); held.clear() }
                        s = substitute(steps.getJSONObject(i)) as JSONObject
                        runStep(s)
                    }
                }
                synchronized(stepLines) { reading = null; held.forEach { print(it.toString()) }; held.clear() }
                check(s.optJSONArray("expect"))
            }
        } finally {
            phone.close()
            servers.forEach { it.close() }
        }
        return ok
    }

    private fun runStep(s: JSONObject) {
        val wait = s.optLong("wait", 300)
        when {
            s.has("call") -> {
                val (module, method) = s.getString("call").split('.', limit = 2)
                val call = js.call(module, method, s.optJSONArray("args") ?: JSONArray())
                pump(s.optLong("timeout", 10_000)) { call.settled }
                if (!call.settled) emit(JSONObject().put("call", call.label).put("pending", true))
                if (s.has("save")) vars.put(s.getString("save"), call.result?.opt("resolve"))
                pump(s.optLong("wait", 100))
                return
            }
            s.has("start") -> phone.start(Intent(context, Class.forName(s.getString("start"))).apply {
                s.optJSONObject("extras")?.let { putExtras(PhoneHost.bundle(it)) }
            })
            s.has("permissions") -> phone.answerPermissions(s.getString("permissions") == "grant")
            s.has("grant") -> phone.grant(*Array(s.getJSONArray("grant").length()) { s.getJSONArray("grant").getString(it) })
            s.has("push") -> phone.push(s.getJSONObject("push").let { p -> p.keys().asSequence().associateWith { p.get(it).toString() } })
            s.has("token") -> phone.newToken(s.getString("token"))
            s.has("tapNotification") -> phone.tapNotification()
            s.has("wifi") -> s.getJSONObject("wifi").let { phone.network(it); phone.wifi(it.optString("ssid").ifEmpty { null }, it.optBoolean("connected", true)) }
            s.has("location") -> s.getJSONObject("location").let {
                phone.location(it.optDouble("latitude", 0.0), it.optDouble("longitude", 0.0), it.optBoolean("enabled", true), it.optJSONObject("address"))
            }
            s.has("security") -> s.getJSONObject("security").let { phone.security(it.optBoolean("biometrics"), it.optBoolean("screenLock")) }
            s.has("biometric") -> phone.biometric(s.getString("biometric") == "success")
            s.has("pref") -> s.getJSONObject("pref").let { phone.preference(it.getString("file"), it.getString("key"), it.opt("value")) }
            s.has("back") -> phone.back()
            s.has("focus") -> phone.focus(s.getBoolean("focus"))
            s.has("night") -> phone.configuration(s.getBoolean("night"))
            s.has("update") -> phone.storeUpdate(s.getInt("update"))
            s.has("notifications") -> phone.notificationsEnabled(s.getBoolean("notifications"))
            s.has("dialogButton") -> phone.pressDialogButton(s.getString("dialogButton"))
            s.has("server") -> servers.add(Servers.start(s.getJSONObject("server"), file.parentFile).also {
                vars.put(s.getJSONObject("server").getString("as"), it.vars)
                emit(JSONObject().put("server", it.vars))
            })
            s.has("show") -> emit(JSONObject().put("show", s.getString("show")).put("value", show(s)))
            !s.has("wait") -> throw IllegalArgumentException("unknown step $s")
        }
        pump(wait)
    }

    private fun pump(millis: Long, done: () -> Boolean = { false }) = js.pump(millis) { phone.settle(); done() }

    private fun show(s: JSONObject): Any? = when (s.getString("show")) {
        "nightMode" -> when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_YES -> "dark"
            AppCompatDelegate.MODE_NIGHT_NO -> "light"
            else -> "follow_system"
        }
        "activity" -> phone.top?.javaClass?.simpleName
        "pref" -> context.getSharedPreferences(s.getString("file"), 0).all[s.getString("key")]
        "clipboard" -> context.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()
        "keepScreenOn" -> (phone.top?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        "secure" -> (phone.top?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE != 0
        "dialog" -> ShadowAlertDialog.getLatestAlertDialog()?.let {
            JSONObject().put("title", org.robolectric.Shadows.shadowOf(it).title).put("message", org.robolectric.Shadows.shadowOf(it).message).put("showing", it.isShowing)
        } ?: org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let {
            // an AndroidX (AppCompat) dialog
            JSONObject().put("title", it.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString())
                .put("message", it.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()).put("showing", it.isShowing)
        }
        // a JSON text as a module returns it (RNCiscoJob's jobs), or a list of such texts, parsed
        "json" -> s.opt("value").let { v ->
            if (v is JSONArray) JSONArray((0 until v.length()).map { org.json.JSONTokener(v.getString(it)).nextValue() })
            else if (v is String) org.json.JSONTokener(v).nextValue() else v
        }
        // a file's text, or with "find" (a regular expression) the list of its matches
        "file" -> (s.opt("path") as? String)?.let(::File)?.takeIf { it.exists() }?.readText()?.let { text ->
            if (s.has("find")) JSONArray(Regex(s.getString("find")).findAll(text).map { it.value }.toList()) else text
        }
        else -> throw IllegalArgumentException("nothing to show as ${s.getString("show")}")
    }

    /** What [expect] lists that no line printed during the step contains. */
    private fun missing(expect: JSONArray?): List<Any> {
        val lines = synchronized(stepLines) { stepLines.toList() }
        return (0 until (expect?.length() ?: 0)).map { expect!!.get(it) }.filter { wanted -> lines.none { contains(it, wanted) } }
    }

    private fun check(expect: JSONArray?) {
        for (wanted in missing(expect)) {
            ok = false
            print(JSONObject().put("step", step).put("missing", wanted).toString())
        }
    }

    /** Replaces "${name}" and "${name.key}" in strings with saved values. */
    private fun substitute(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { o -> for (k in value.keys()) o.put(k, substitute(value.get(k))) }
        is JSONArray -> JSONArray().also { a -> for (i in 0 until value.length()) a.put(substitute(value.get(i))) }
        is String -> {
            val whole = Regex("^\\$\\{([\\w.]+)}$").find(value)
            if (whole != null) lookup(whole.groupValues[1])
            else Regex("\\$\\{([\\w.]+)}").replace(value) { lookup(it.groupValues[1]).toString() }
        }
        else -> value
    }

    private fun lookup(path: String): Any? =
        path.split('.').fold<String, Any?>(vars) { v, k -> (v as? JSONObject)?.opt(k) }

    companion object {
        /** How long a step may take to print what it expects. */
        const val EXPECT_MILLIS = 60_000L

        /** Whether [actual] holds everything [wanted] holds; a JSON text (as RNCiscoJob gives jobs) is read as its JSON. */
        fun contains(actual: Any?, wanted: Any?): Boolean = when (wanted) {
            is JSONObject -> json(actual).let { a -> a is JSONObject && wanted.keys().asSequence().all { a.has(it) && contains(a.get(it), wanted.get(it)) } }
            is JSONArray -> json(actual).let { a -> a is JSONArray && a.length() == wanted.length() && (0 until wanted.length()).all { contains(a.get(it), wanted.get(it)) } }
            is Number -> actual is Number && actual.toDouble() == wanted.toDouble()
            else -> actual == wanted
        }

        private fun json(value: Any?): Any? = if (value is String) runCatching { org.json.JSONTokener(value).nextValue() }.getOrNull() else value
    }
}
