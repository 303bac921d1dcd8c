/*
 * Wraps one private SharedPreferences file, named storage_utils unless another name is given, with
 * typed get and put that choose the store method from the runtime type of the value. Types the
 * store lacks are mapped onto ones it has: Short and Byte go to Int, Char to String, Double to
 * Float.
 */
package storage.prefs

import android.content.Context
import android.content.SharedPreferences

class StorageUtils(context: Context, spName: String = "storage_utils") {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(spName, Context.MODE_PRIVATE)


    /**
     * Exposes the underlying preferences so callers can use methods this class does not wrap.
     */
    val getPrefs = prefs

    fun get(key: String, defaultValue: Any?): Any? {

        // The default's runtime type picks the getter: get("n", 0.5) reads a Float and returns a
        // Float, not a Double, and a Short default returns an Int. A null or unmatched default is
        // returned without reading the store.
        val res = when (defaultValue) {
            is Long -> prefs.getLong(key, defaultValue)
            is String -> prefs.getString(key, defaultValue)
            is Char -> prefs.getString(key, defaultValue.toString())
            is Int -> prefs.getInt(key, defaultValue)
            is Short -> prefs.getInt(key, defaultValue.toInt())
            is Byte -> prefs.getInt(key, defaultValue.toInt())
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Float -> prefs.getFloat(key, defaultValue)
            is Double -> prefs.getFloat(key, defaultValue.toFloat())

            else -> defaultValue
        }

        return res
    }

    /**
     * Each branch opens its own editor, so every call commits exactly one key.
     */
    fun put(key: String, value: Any?) {
        val editor: SharedPreferences.Editor?

        when(value){
            is Long -> editor = prefs.edit().putLong(key, value)
            is String -> editor = prefs.edit().putString(key, value)
            is Int -> editor = prefs.edit().putInt(key, value)
            is Short -> editor = prefs.edit().putInt(key, value.toInt())
            is Byte -> editor = prefs.edit().putInt(key, value.toInt())
            is Char -> editor = prefs.edit().putString(key, value.toString())
            is Boolean -> editor = prefs.edit().putBoolean(key, value)
            is Float -> editor = prefs.edit().putFloat(key, value)
            is Double -> editor = prefs.edit().putFloat(key, value.toFloat())

            else -> editor = prefs.edit().putString(key, value.toString())
        }

        // Any value not matched above, including null, is stored as its toString text, so null is
        // saved as the string "null".
        editor?.apply()
    }

     fun clearAll(){
        // apply updates memory at once and writes to disk asynchronously.
        prefs.edit().clear().apply()
    }

    fun remove(key: String){
        prefs.edit().remove(key).apply()
    }

}
