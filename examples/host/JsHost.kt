package host

import android.os.Looper
import com.beltaro.MainApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import errors.AppException
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationTargetException
import java.time.Duration

/**
 * The JavaScript side of the app, as far as the native side sees it: it loads the React instance
 * that MainApplication's host builds from its packages, calls native modules by their JS name,
 * method and JSON arguments on React Native's native-modules thread, and reports every promise
 * settlement, callback and event as one JSON object to [out].
 */
class JsHost(private val out: (JSONObject) -> Unit) {

    /** React Native's native-modules thread runs a looper, so handlers and listeners made on it work. */
    private val nativeModulesThread = android.os.HandlerThread("mqt_native_modules").apply { start() }
        .let { t -> java.util.concurrent.Executor { android.os.Handler(t.looper).post(it) } }

    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    init {
        DeviceEventManagerModule.setEventListener { name, data ->
            out(JSONObject().put("event", name).put("data", toJson(data)))
        }
    }

    /** The React context, created the way the first React screen creates it. */
    fun reactContext(): ReactContext {
        val manager = app.getReactNativeHost().getReactInstanceManager()
        manager.createReactContextInBackground()
        return manager.getCurrentReactContext()!!
    }

    fun module(name: String): NativeModule =
        reactContext().getNativeModule(name) ?: throw IllegalArgumentException("no native module $name")

    /** A call in flight: settled once its promise or first callback answered. */
    class Call(val label: String) {
        @Volatile var settled = false
        @Volatile var result: JSONObject? = null
    }

    /**
     * Calls [method] of the module named [moduleName] with [args], as the bridge does: JSON
     * objects and arrays become bridge maps and arrays, numbers become the parameter's number
     * type, and a Promise or Callback parameter is made by the host.
     */
    fun call(moduleName: String, method: String, args: JSONArray): Call {
        val module = module(moduleName)
        val call = Call("$moduleName.$method")
        val target = module.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: throw IllegalArgumentException("no @ReactMethod $method in $moduleName")
        var next = 0
        var answers = false
        val values = target.parameterTypes.map { type ->
            when {
                Promise::class.java.isAssignableFrom(type) -> { answers = true; promise(call) }
                Callback::class.java.isAssignableFrom(type) -> { answers = true; callback(call) }
                else -> fromJson(if (next < args.length()) args.get(next++) else JSONObject.NULL, type)
            }
        }
        nativeModulesThread.execute {
            try {
                target.invoke(module, *values.toTypedArray())
            } catch (e: InvocationTargetException) {
                report(call, JSONObject().put("thrown", errorJson(e.targetException)))
            }
            if (!answers) call.settled = true
        }
        return call
    }

    /**
     * Calls "Module.method" with [args] and runs the main looper until the call settles (at most
     * [timeout] ms), then [after] ms more; returns its line, or an empty object if it never settled.
     */
    fun callAndWait(method: String, args: List<Any?>, timeout: Long = 10_000, after: Long = 0): JSONObject {
        val (module, name) = method.split('.')
        val call = call(module, name, JSONArray(args))
        pump(timeout) { call.settled }
        if (after > 0) pump(after)
        return call.result ?: JSONObject()
    }

    private fun report(call: Call, line: JSONObject) {
        line.put("call", call.label)
        if (!call.settled) {
            call.result = line
            call.settled = true
        }
        out(line)
    }

    private fun promise(call: Call) = object : Promise {
        override fun resolve(value: Any?) = report(call, JSONObject().put("resolve", toJson(value)))
        override fun reject(throwable: Throwable) = report(call, JSONObject().put("reject", errorJson(throwable)))
        override fun reject(code: String, message: String) =
            report(call, JSONObject().put("reject", JSONObject().put("code", code).put("message", message)))
        override fun reject(code: String, message: String, throwable: Throwable) =
            report(call, JSONObject().put("reject", errorJson(throwable).put("code", code).put("message", message)))
        override fun reject(code: String, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
            report(call, JSONObject().put("reject", JSONObject().put("code", code).put("message", message ?: throwable?.message)))
    }

    private fun callback(call: Call) = Callback { args ->
        report(call, JSONObject().put("callback", JSONArray(args.map { toJson(it) })))
    }

    /** Runs the main looper for [millis], its clock moving with real time, or until [done]. */
    fun pump(millis: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    companion object {
        fun errorJson(e: Throwable): JSONObject = JSONObject().apply {
            put("error", e.javaClass.simpleName)
            if (e is AppException) put("code", e.code).put("name", e.name)
            put("message", e.message)
        }

        fun toJson(value: Any?): Any? = when (value) {
            null -> JSONObject.NULL
            is ReadableMap -> JSONObject(value.toHashMap())
            is ReadableArray -> JSONArray(value.toArrayList())
            is Map<*, *> -> JSONObject(value)
            is Collection<*> -> JSONArray(value)
            else -> value
        }

        fun fromJson(value: Any?, type: Class<*>): Any? = when {
            value == null || value == JSONObject.NULL -> null
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
            type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
            ReadableMap::class.java.isAssignableFrom(type) -> bridgeMap(value as JSONObject)
            ReadableArray::class.java.isAssignableFrom(type) -> bridgeArray(value as JSONArray)
            else -> value
        }

        fun bridgeMap(json: JSONObject): WritableMap = Arguments.createMap().apply {
            for (key in json.keys()) {
                when (val v = json.get(key)) {
                    JSONObject.NULL -> putNull(key)
                    is JSONObject -> putMap(key, bridgeMap(v))
                    is JSONArray -> putArray(key, bridgeArray(v))
                    is Boolean -> putBoolean(key, v)
                    is Number -> putDouble(key, v.toDouble())
                    else -> putString(key, v.toString())
                }
            }
        }

        fun bridgeArray(json: JSONArray): WritableArray = Arguments.createArray().apply {
            for (i in 0 until json.length()) {
                when (val v = json.get(i)) {
                    is JSONObject -> pushMap(bridgeMap(v))
                    is JSONArray -> pushArray(bridgeArray(v))
                    is Boolean -> pushBoolean(v)
                    is Number -> pushDouble(v.toDouble())
                    else -> pushString(v.toString())
                }
            }
        }
    }
}
