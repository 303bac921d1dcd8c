package app.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * Emptiness of any value: null, and text, collections, maps, arrays and JSON values without
 * content, are empty.
 */
class ValueUtils {
    companion object Emptiness {
        val instance: Emptiness
            get() = this

        @JvmStatic
        fun isEmpty(value: Any?): Boolean {
            return when (value) {
                null -> true
                is CharSequence -> value.isEmpty()
                is Collection<*> -> value.isEmpty()
                is Map<*, *> -> value.isEmpty()
                is Array<*> -> value.isEmpty()
                is JSONObject -> value.length() == 0
                is JSONArray -> value.length() == 0
                else -> false
            }
        }

        fun isValid(value: Any?): Boolean = !isEmpty(value)
    }
}
