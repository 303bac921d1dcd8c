@file:JvmName("ConfigMatchableKt")

package com.beltaro.dal.deviceDriver.driver.model

/**
 * Get a array not includes the object which is matched with target configuration
 *
 * @param [config] target configuration
 * @return [List<T>] return an clear array
 */
internal fun <T: ConfigMatchable> List<T>.getArrayWithout(config: T): List<T> {
    // Keeps the original order and drops each element for which element.matchWith(config) is true.
    val clearArray = ArrayList<T>()
    for (element in this)
        if (!element.matchWith(config)) clearArray.add(element)
    return clearArray
}

/**
 * Remove redundant objects from objects array
 *
 * @return [List<T>] return an array without redundant objects
 */
internal fun <T: ConfigMatchable> List<T>.getNoRedundantArray(): List<T> {
    val noRedundantArray = ArrayList<T>()
    // First occurrence wins. For example, [a, b, c] where a matches c gives [a, b].
    this.forEach { element ->
        if (!element.existRedundantIn(noRedundantArray))
            noRedundantArray.add(element)
    }
    return noRedundantArray
}
