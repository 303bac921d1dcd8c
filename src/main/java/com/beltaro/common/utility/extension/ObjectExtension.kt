/*
 * Provides thread and serialization helpers: one posts work to the Android main thread, one runs
 * work after a delay on the IO dispatcher, and two turn values into JSON through GsonUtils.
 */
package com.beltaro.common.utility.extension

import android.os.Handler
import android.os.Looper
import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun runOnMainThread(block: () -> Unit) {
    // Because post only queues the block, it runs on a later loop pass even when the caller is
    // already on the main thread.
    val mainThreadHandler = Handler(Looper.getMainLooper())
    mainThreadHandler.post { block() }
}

// Starts a coroutine that waits timeMillis and then runs block
fun runDelay(block: () -> Unit, timeMillis: Long): Job {
    // Cancelling the returned Job before timeMillis elapses stops block from running.
    return CoroutineScope(Dispatchers.IO).launch {
        delay(timeMillis)
        block()
    }
}

fun <T> T.toJSONString(): String {
    // A ReadableMap is first copied into a HashMap so that Gson serializes its entries.
    return if(this is ReadableMap) GsonUtils.defaultGson.toJson(this.toHashMap())
    else GsonUtils.defaultGson.toJson(this)
}

fun <T> T.toExposeJSONString(): String {
    return GsonUtils.gson(true, excludeWithoutExpose = true).toJson(this)
}
