/*
 * Lets an enum expose a raw value of type V, which buildEnumFrom compares against.
 */
package com.beltaro.common.utility.extension

interface EnumRawValuable<V> {
    val rawValue: V
}
