/*
 * Provides casting helpers for untyped lists and a converter that turns lists of JsObjectable
 * items into React Native arrays.
 */
package com.beltaro.common.utility.extension

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray

fun <T> List<*>.castListWith(classOfT: Class<T>): List<T>? {
    val result = mutableListOf<T>()
    for (i in this) {
        try {
            // Class.cast returns null for a null element, which is then skipped. An element of the
            // wrong type throws, which empties the result, so the whole call returns null.
            classOfT.cast(i)?.apply { result.add(this) }
        } catch (e: Exception) {
            result.clear()
            break
        }
    }
    return if (result.isEmpty()) {
        null
    } else {
        result
    }
}

inline fun <reified T> List<*>.safeCast(): List<T>? {
    // Only the element types are checked. The same list instance is returned, unchecked-cast to
    // List<T>.
    return if (all { it is T })
        this as List<T>
    else
        null
}

fun <T: JsObjectable> List<T>.toReadableArray(): ReadableArray {
    val array = Arguments.createArray()
    this.forEach {
        array.pushMap(it.toJsObjectMap())
    }
    return array
}
