package params

import org.json.JSONObject

/**
 * Shallow merge of request parameters: every entry of [other] is put into this map, replacing an
 * entry with the same key.
 */
fun MutableMap<String, Any>.merge(other: Map<String, Any>) {
    putAll(other)
}

/**
 * The map as a JSONObject; nested maps and lists become JSON objects and arrays.
 */
fun Map<String, Any?>.convert(): JSONObject = JSONObject(this)
