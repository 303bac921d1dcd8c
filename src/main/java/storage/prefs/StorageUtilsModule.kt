package storage.prefs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * The "storage_utils" preferences for JavaScript (JS name "StorageUtils"): [StorageUtils]' get with a
 * default, put, removeView and clearAll. Values cross the bridge as strings.
 */
class StorageUtilsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val storage = StorageUtils(reactContext)

    override fun getName(): String = "StorageUtils"

    @ReactMethod
    fun get(key: String, defaultValue: String?, promise: Promise) {
        promise.resolve(storage.get(key, defaultValue))
    }

    @ReactMethod
    fun put(key: String, value: String?) {
        storage.put(key, value)
    }

    @ReactMethod
    fun removeView(key: String) {
        storage.remove(key)
    }

    @ReactMethod
    fun clearAll() {
        storage.clearAll()
    }
}
