/*
 * Wraps an EncryptedSharedPreferences file so that keys are encrypted with AES-256-SIV and values
 * with AES-256-GCM under an AES-256-GCM master key. The preferences object is built lazily on
 * first access. Each write method commits synchronously and returns whether the commit succeeded.
 */
package app.credential

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

@Suppress("MemberVisibilityCanBePrivate")
class SecurePrefs(
    val context: Context,
    val fileName: String = "com.cisco.beltaro.securestorewrapper"
) {
    /**
     * Lazy creation puts off master key setup and opening the file until the first read or write.
     */
    val preferences: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context, "_androidx_security_master_key_")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            fileName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun hasKey(key: String) = preferences.contains(key)

    /**
     * The value comes first and the key second, which is the reverse of the SharedPreferences
     * order.
     */
    fun putString(value: String, key: String) = preferences.edit().putString(key, value).commit()

    fun getString(key: String): String? = preferences.getString(key, null)

    fun removeKey(key: String) = preferences.edit().remove(key).commit()

    fun clearAll() = preferences.edit().clear().commit()

    companion object
}
