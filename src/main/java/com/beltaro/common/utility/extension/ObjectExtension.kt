package com.beltaro.common.utility.extension

import Q9.L_2
import Q9.V_2
import Q9.a0_2
import Q9.g_2
import Q9.u0_2
import android.os.Handler
import android.os.Looper
import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.ReadableMap

fun runOnMainThread(block: () -> Unit) {
    // post always queues the block, so it runs later even when called on the main thread.
    val mainThreadHandler = Handler(Looper.getMainLooper())
    mainThreadHandler.post { block() }
}

// Starts a coroutine that waits timeMillis and then runs block
fun runDelay(block: () -> Unit, timeMillis: Long): u0_2 {
    return g_2.d(L_2.a(a0_2.b())) {
        V_2.a(timeMillis)
        block()
    }
}

fun <T> T.toJSONString(): String {
    // A ReadableMap is turned into a HashMap first so that Gson serializes its entries.
    return if(this is ReadableMap) GsonUtils.defaultGson.toJson(this.toHashMap())
    else GsonUtils.defaultGson.toJson(this)
}

fun <T> T.toExposeJSONString(): String {
    return GsonUtils.gson(true, excludeWithoutExpose = true).toJson(this)
}
