package com.beltaro.dal.deviceDriver.driver.model

import kotlin.reflect.KProperty1

interface ConfigMatchable {
    /**
     * Get string value of the property named key of ConfigMatchable object
     * Exception will throw if the key is not found.
     *
     * @param [key] property name of object
     * @return [String] value of input key
     */
    operator fun get(key: String): String {
        // first throws NoSuchElementException when no member has this name. A property that is
        // null or not a String yields "".
        return (this::class.members.first { it.name == key } as KProperty1<Any, *>).get(this) as? String ?: ""
    }

    fun matchWith(another: Any): Boolean

    /**
     * Check does self matched with all objects in array
     *
     * @param [configList] Other objects
     * @return [Boolean] true if it is matched
     */
    fun matchWithAll(configList: List<Any>): Boolean {
        // An empty list counts as unmatched, whereas a plain all-check would return true.
        return if (configList.isEmpty())
            false
        else !configList.any { !matchWith(it) }
    }

    /**
     * Check has any redundant object with current object in array
     *
     * @param [configList] The array includes redundant objects
     * @return [Boolean] true if there is any redundant objects
     */
    fun existRedundantIn(configList: List<ConfigMatchable>): Boolean {
        // Each listed element is asked to match this, so the direction matters if matchWith is not
        // symmetric.
        return configList.any { it.matchWith(this) }
    }

    /**
     * String key used for ordering lists
     */
    val stringKeyForOrderList: String
}
