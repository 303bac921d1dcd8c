/*
 * Reports app startups to Firebase Analytics through one shared instance. The instance tags the
 * user with a stored ID and an "isOldUser" property when it is created. Each event carries a fresh
 * bundle with the OS, app version, user ID, UTC time and old-user flag. reportStartup reads the
 * first-open state before recording it, while reportAppStartup logs every time it is called.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import storage.prefs.StorageUtils

class AppStartupReporter(private val context: Context) {

    private val firebaseAnalytics: FirebaseAnalytics
    init {
        // Initialize Firebase
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // When no ID has been stored, this default makes the user ID an empty string.
        val uniqueUserId: String = StorageUtils(context).get("unique_user_id", "") as String
        firebaseAnalytics.setUserId(uniqueUserId)
        firebaseAnalytics.setUserProperty("isOldUser", FirstOpenDateHelper.hasPassedFirstOpenDate(context).toString())
    }
    // Companion object for singleton instance
    companion object holder {
        @Volatile
        private var INSTANCE: AppStartupReporter? = null

        /**
         * This uses double-checked locking. Only the context from the first call is kept, and
         * later contexts are ignored.
         */
        fun getInstance(context: Context): AppStartupReporter {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppStartupReporter(context).also { INSTANCE = it }
            }
        }
    }



    /**
     * The user ID and old-user flag are read again on each call, so every event reflects the
     * current stored values.
     */
    private fun buildEventBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("OS", "Android-${Build.VERSION.CODENAME} ${Build.VERSION.SDK_INT}")
        bundle.putString("Version", getAppVersion())
        val uniqueUserId: String = StorageUtils(context).get("unique_user_id", "") as String
        bundle.putString("userId", uniqueUserId)
        bundle.putString("utcTime", DateFormatter.getUtcTime())
        bundle.putBoolean("isOldUser", FirstOpenDateHelper.hasPassedFirstOpenDate(context))
        return bundle
    }

    /**
     * If versionName is null or the lookup throws, this returns "N/A".
     */
    private fun getAppVersion(): String{
        var version = ""
        val pManager = context.getPackageManager()
        val pName = context.getPackageName()
        try {
            version = pManager!!.getPackageInfoCompat(pName!!, 0).versionName ?: "N/A"
        } catch (e: Exception) {
            e.printStackTrace()
            version = "N/A"
        }
        return  version
    }
    /**
     * The check runs before recordFirstOpenDate, so the event depends on the state left by earlier
     * calls.
     */
    fun reportStartup() {
        if(FirstOpenDateHelper.hasPassedFirstOpenDate(context)) {
            firebaseAnalytics.logEvent("OLD_USER_APP_STARTUP_EVENT", buildEventBundle())
        }
        FirstOpenDateHelper.recordFirstOpenDate(context)
    }

    fun reportAppStartup() {
        firebaseAnalytics.logEvent("APP_STARTUP_EVENT", buildEventBundle())
    }
}
