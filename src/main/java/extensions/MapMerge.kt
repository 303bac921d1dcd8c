package extensions

/**
 * Copies every entry of [other] into this map; keys present in both take the value from [other].
 */
fun <K, V> MutableMap<K, V>.merge(other: Map<out K, V>) {
    putAll(other)
}
