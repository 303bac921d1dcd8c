package version

import android.app.Activity
import android.content.Context

/**
 * Remembers the version code the store offers and whether the user turned that update down, so
 * the update dialog is not shown again for a version already declined.
 */
class VersionUtil(activity: Activity) {

    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveAvailableVersionCode(versionCode: Int) {
        prefs.edit().putInt(KEY_AVAILABLE_VERSION_CODE, versionCode).apply()
    }

    /**
     * True unless the update to the saved available version was cancelled before.
     */
    fun shouldShowUpdateDialog(): Boolean {
        val available = prefs.getInt(KEY_AVAILABLE_VERSION_CODE, NO_VERSION)
        val cancelled = prefs.getInt(KEY_CANCELLED_VERSION_CODE, NO_VERSION)
        return available != NO_VERSION && available != cancelled
    }

    /**
     * Records that the update to the saved available version was declined.
     */
    fun onUpdateCancelled() {
        val available = prefs.getInt(KEY_AVAILABLE_VERSION_CODE, NO_VERSION)
        prefs.edit().putInt(KEY_CANCELLED_VERSION_CODE, available).apply()
    }

    companion object {
        private const val PREFS_NAME = "version_util"
        private const val KEY_AVAILABLE_VERSION_CODE = "available_version_code"
        private const val KEY_CANCELLED_VERSION_CODE = "cancelled_version_code"
        private const val NO_VERSION = -1
    }
}
