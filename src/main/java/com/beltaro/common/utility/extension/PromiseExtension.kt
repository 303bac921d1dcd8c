/*
 * Resolves a React Native promise with a value the JS bridge can carry, turning JsObjectable items
 * into maps. Any other value is logged and rejected with the NotSupport device driver error.
 */
package com.beltaro.common.utility.extension

import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger as NativeLogger

fun Promise.resolveValid(value: Any) {
    when(value) {
        is Boolean, is Double, is String, is ReadableMap, is ReadableArray -> this.resolve(value)
        is JsObjectable -> this.resolve(value.toJsObjectMap())
        is List<*> -> {
            // This case must come first: castListWith returns null for an empty list, which would
            // otherwise lead to a rejection.
            if(value.isEmpty()) {
                this.resolve(Arguments.createArray())
            } else {
                // The list resolves only if every element is JsObjectable, and null elements are
                // skipped. A single element of another type makes castListWith return null, and
                // the promise is rejected.
                value.castListWith(JsObjectable::class.java)?.let { this.resolve(it.toReadableArray()) } ?: run {
                    NativeLogger.logCore.logDebug(tag = Promise::class.java.simpleName, message = "JS bridge not support type, can not pass to js side")
                    this.reject(DeviceDriverError.NotSupport.exception)
                }
            }
        }
        else -> {
            NativeLogger.logCore.logDebug(tag = Promise::class.java.simpleName, message = "JS bridge not support type, can not pass to js side")
            this.reject(DeviceDriverError.NotSupport.exception)
        }
    }

}
