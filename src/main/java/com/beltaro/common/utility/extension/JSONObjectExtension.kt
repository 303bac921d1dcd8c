/*
 * Provides null-tolerant readers for org.json objects and converters from JSONObject and JSONArray
 * into React Native bridge maps and arrays. Every getNullable reader goes through
 * getNullableObject, which yields null for an absent key, and then casts with as?. A present value
 * of another type therefore also comes back as null. The list helpers drop elements that fail to
 * read or cast. toWritableMap and toWritableArray call each other to convert nested objects and
 * arrays, and they turn any other value into its string form.
 */
package com.beltaro.common.utility.extension

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.getNullableBoolean(
    name: String
): Boolean? {
    return getNullableObject(name) as? Boolean
}

fun JSONObject.getNullableDouble(
    name: String
): Double? {
    // org.json keeps a whole number as Int, so a value written as 3 reads here as null, not 3.0.
    return getNullableObject(name) as? Double
}


fun JSONObject.getNullableInt(
    name: String
): Int? {
    // Numbers too large for Int are held as Long or Double, so this returns null for them.
    return getNullableObject(name) as? Int
}

fun JSONObject.getNullableJSONArray(
    name: String
): JSONArray? {
    return getNullableObject(name) as? JSONArray
}

fun JSONObject.getNullableJSONObject(
    name: String
): JSONObject? {
    return getNullableObject(name) as? JSONObject
}

fun JSONObject.getNullableLong(
    name: String
): Long? {
    return getNullableObject(name) as? Long
}

fun JSONObject.getNullableObject(
    name: String
): Any? {
    var value: Any? = null
    if(this.has(name)) {
        // An explicit JSON null comes back as the JSONObject.NULL sentinel, not Kotlin null. The
        // typed readers' as? casts still turn it into null.
        value = this.get(name)
    }
    return value
}

fun JSONObject.getNullableString(
    name: String
): String? {
    return getNullableObject(name) as? String
}

fun JSONArray.toJSONObjectList(): List<JSONObject> {
    val result = mutableListOf<JSONObject>()
    for (i in 0 until this.length()) {
        // getJSONObject throws for any element that is not an object, and that element is skipped.
        // For example, [{"a":1}, 5] yields a one-element list.
        try {
            val value = this.getJSONObject(i)
            result.add(value)
        } catch (e: Exception) {

        }
    }
    return result
}

inline fun <reified T> JSONArray.toList(): MutableList<T> {
    val result = mutableListOf<T>()
    for (i in 0 until this.length()) {
        try {
            val value = this.get(i)
            // Because T is reified, the as? check is real. Elements of another type, including
            // JSONObject.NULL, are left out.
            val tier = value as? T
            if (tier != null) {
                result.add(tier)
            }
        } catch (e: Exception) {

        }
    }
    return result
}

fun JSONArray.toWritableArray(): WritableArray {
    val writableArray = Arguments.createArray()
    for (i in 0 until this.length()) {
        // Long values and JSONObject.NULL fall to the else branch and are pushed as strings. NULL,
        // for example, becomes the text "null".
        when (val value = this[i]) {
            is JSONObject -> writableArray.pushMap(value.toWritableMap())
            is JSONArray -> writableArray.pushArray(value.toWritableArray())
            is Boolean -> writableArray.pushBoolean(value)
            is Int -> writableArray.pushInt(value)
            is Double -> writableArray.pushDouble(value)
            is String -> writableArray.pushString(value)
            else -> writableArray.pushString(value.toString())
        }
    }
    return writableArray
}

fun JSONObject.toWritableMap(): WritableMap {
    val writableMap = Arguments.createMap()
    for(key in this.keys()) {
        when(val value = this.get(key)) {
            is JSONObject -> writableMap.putMap(key, value.toWritableMap())
            is JSONArray -> writableMap.putArray(key, value.toWritableArray())
            is Boolean -> writableMap.putBoolean(key, value)
            is Int -> writableMap.putInt(key, value)
            is Double -> writableMap.putDouble(key, value)
            is String -> writableMap.putString(key, value)
            else -> writableMap.putString(key, value.toString())
        }
    }
    return writableMap
}
