package app.util

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings kept in SharedPreferences: the file-log switch, the push (FCM) tokens and the
 * passcode / biometric login choices.
 */
class AppPrefs {
    companion object {
        private const val PREFS_NAME = "app_prefs"
        private const val KEY_FILE_LOG_ENABLED = "file_log_enabled"
        private const val KEY_FCM_NEW_TOKEN = "fcm_new_token"
        private const val KEY_FCM_OLD_TOKEN = "fcm_old_token"
        private const val KEY_PASSCODE_ENABLED = "passcode_enabled"
        private const val KEY_BIO_AUTH_ENABLED = "bio_auth_enabled"
        private const val KEY_LAST_BIO_AUTH_TIME = "last_bio_auth_time"

        @Volatile
        private var preferences: SharedPreferences? = null

        /**
         * Opens the preferences once for the whole app.
         */
        fun init(context: Context) {
            preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        private fun prefs(context: Context): SharedPreferences =
            preferences ?: context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        fun isFileLogEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_FILE_LOG_ENABLED, false)

        fun getFcmNewToken(context: Context): String? = prefs(context).getString(KEY_FCM_NEW_TOKEN, null)

        fun getFcmOldToken(context: Context): String? = prefs(context).getString(KEY_FCM_OLD_TOKEN, null)

        /**
         * Stores the token as the new one; a different token stored before becomes the old one.
         */
        fun setFcmNewToken(context: Context, token: String) {
            val prefs = prefs(context)
            val previous = prefs.getString(KEY_FCM_NEW_TOKEN, null)
            val editor = prefs.edit().putString(KEY_FCM_NEW_TOKEN, token)
            if (previous != null && previous != token) {
                editor.putString(KEY_FCM_OLD_TOKEN, previous)
            }
            editor.apply()
        }

        fun setFcmOldToken(context: Context, token: String) {
            prefs(context).edit().putString(KEY_FCM_OLD_TOKEN, token).apply()
        }

        fun isPasscodeEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_PASSCODE_ENABLED, false)

        fun isBioAuthEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_BIO_AUTH_ENABLED, false)

        /**
         * True once the passcode choice has been stored, whatever its value.
         */
        fun isPasscodeEnabledSet(context: Context): Boolean = prefs(context).contains(KEY_PASSCODE_ENABLED)

        fun isBioAuthEnabledSet(context: Context): Boolean = prefs(context).contains(KEY_BIO_AUTH_ENABLED)

        fun setPasscodeEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit().putBoolean(KEY_PASSCODE_ENABLED, enabled).apply()
        }

        fun setBioAuthEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit().putBoolean(KEY_BIO_AUTH_ENABLED, enabled).apply()
        }

        /**
         * Time of the last biometric login in milliseconds since the epoch; 0 when there was none.
         */
        fun getLastBioAuthenticateTime(context: Context): Long = prefs(context).getLong(KEY_LAST_BIO_AUTH_TIME, 0L)

        fun setLastBioAuthenticateTime(context: Context, time: Long) {
            prefs(context).edit().putLong(KEY_LAST_BIO_AUTH_TIME, time).apply()
        }
    }
}
