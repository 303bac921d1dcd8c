/*
 * Contract for models that turn into React Native maps, plus a list extension that pushes each
 * item's map into a new array in list order.
 */
package com.beltaro.features.device.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

interface JsObjectable {
    fun toJsObjectMap(): ReadableMap
}

val <T : JsObjectable> List<T>.readableArray: ReadableArray
    get() {
        return Arguments.createArray().apply {
            for (item in this@readableArray) {
                pushMap(item.toJsObjectMap())
            }
        }
    }
