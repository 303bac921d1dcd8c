/*
 * Decodes a context value, read as raw JSON by key, into type T with the shared default Gson; a
 * missing key or any parse exception gives null.
 */
package com.beltaro.common.library.job.model

import com.beltaro.common.utility.json.GsonUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

inline fun <reified T : Any> ContextOperable.decodeValueWith(key: ContextKey): T? = getRaw(key.key)?.let { raw ->
    val defaultGson: Gson = GsonUtils.defaultGson
    try {
        // Anonymous TypeToken keeps T's generic arguments for Gson.
        defaultGson.fromJson<T>(raw, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        null
    }
}

inline fun <reified T : Any> ContextOperable.decodeValueWith(key: String): T? = getRaw(key)?.let { raw ->
    val defaultGson: Gson = GsonUtils.defaultGson
    try {
        defaultGson.fromJson<T>(raw, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        null
    }
}
