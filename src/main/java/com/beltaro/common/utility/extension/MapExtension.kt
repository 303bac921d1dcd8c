/*
 * Converts a String-keyed Kotlin map into a React Native WritableMap. Nulls, Booleans, Doubles,
 * Ints, Strings and ready-built bridge maps and arrays are stored directly. Any other value, such
 * as a Long or a nested Kotlin map, is stored as its toString() text.
 */
package com.beltaro.common.utility.extension

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

fun Map<String,Any?>.toWritableMap(): WritableMap {
    val writableMap = Arguments.createMap()
    for((key, value) in this.entries) {
        when(value) {
            null -> writableMap.putNull(key)
            is Boolean -> writableMap.putBoolean(key,value)
            is Double -> writableMap.putDouble(key, value)
            is Int -> writableMap.putInt(key, value)
            is String -> writableMap.putString(key, value)
            is WritableMap -> writableMap.putMap(key, value)
            is WritableArray -> writableMap.putArray(key,value)
            else -> writableMap.putString(key, value.toString())
        }
    }
    return writableMap
}
