/*
 * Returns the enum constant whose rawValue equals the given value, or default when none matches.
 */
package com.beltaro.common.utility.extension

inline fun <V, reified T> buildEnumFrom(rawValue: V, default: T): T where T: Enum<T>, T: EnumRawValuable<V>  {
    return enumValues<T>().find { it.rawValue == rawValue } ?: default
}
