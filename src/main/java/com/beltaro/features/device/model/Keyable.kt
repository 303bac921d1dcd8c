/*
 * Declares a single method that returns a string key for an object.
 */
package com.beltaro.features.device.model

interface Keyable {
    fun getKey(): String
}
