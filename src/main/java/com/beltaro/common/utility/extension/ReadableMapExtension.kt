/*
 * Copies a ReadableMap into a HashMap by reading every value with getString, storing an empty
 * string wherever that call returns null.
 */
package com.beltaro.common.utility.extension

import com.facebook.react.bridge.ReadableMap
import java.util.HashMap

fun ReadableMap.toRealmFilterParams(): HashMap<String,Any> {
    val params = hashMapOf<String,Any>()

    val it = this.keySetIterator()
    while(it.hasNextKey()) {
        val key = it.nextKey()
        val value = this.getString(key) ?: ""
        params[key] = value
    }
    return params
}
