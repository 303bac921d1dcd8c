/*
 * Adds String helpers for Base64 encoding, fixed-width chunking, JSON parsing that returns null on
 * malformed input, and Gson decoding through the shared defaultGson.
 */
package com.beltaro.common.utility.extension

import com.beltaro.common.utility.json.GsonUtils
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Java String encode
 */
fun String.encodedBase64(): String {
    return Base64.getEncoder().encodeToString(this.toByteArray())
}

/**
 * Splits the string into chunks of [size] characters joined by [separator].
 */
fun String.group(size: Int = 3, separator: String = ":"): String {
    if (this.length <= size) return this
    // The lookbehind splits after every size characters. For example, "abcdef" with size 3 gives
    // "abc", "def" and a trailing empty chunk, so the join yields "abc:def:" and removeSuffix
    // trims that last separator.
    return this.split("(?<=\\G.{$size})".toRegex()).joinToString(separator).removeSuffix(separator)
}

fun String.toJSONArray(): JSONArray? {
    return try {
        JSONArray(this)
    } catch (e: JSONException) {
        null
    }
}

fun String.toJSONObject(): JSONObject? {
    return try {
        JSONObject(this)
    } catch (e: JSONException) {
        null
    }
}

fun <T> String.toObject(type: Class<T>) = GsonUtils.defaultGson.fromJson(this, type) as T
