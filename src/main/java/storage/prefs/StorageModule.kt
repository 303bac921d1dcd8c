package storage.prefs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Lets JavaScript read and write the "storage_utils" preferences through [StorageUtils], such as
 * the "appearance" key that MainApplication follows and the "unique_user_id" key that startup
 * reporting reads. Values are strings.
 */
class StorageModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val storage = StorageUtils(reactContext)

    override fun getName(): String {
        return "StorageUtils"
    }

    /** Resolves the stored string, or [defaultValue] when the key is not stored; rejects a value of another type. */
    @ReactMethod
    fun get(key: String, defaultValue: String?, promise: Promise) {
        try {
            promise.resolve(storage.getPrefs.getString(key, defaultValue))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    @ReactMethod
    fun put(key: String, value: String, promise: Promise) {
        storage.put(key, value)
        promise.resolve(true)
    }

    @ReactMethod
    fun clearAll(promise: Promise) {
        storage.clearAll()
        promise.resolve(true)
    }

    @ReactMethod
    fun remove(key: String, promise: Promise) {
        storage.removeView(key)
        promise.resolve(true)
    }
}
