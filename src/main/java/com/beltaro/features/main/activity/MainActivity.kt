/*
 * Hosts the React Native screen RNMainScreen and runs app startup work around its lifecycle.
 * onCreate marks the activity alive and then starts several tasks: a Play in-app update check,
 * location updates when location is enabled, a delayed background repaint, the country code load,
 * the FCM token request and a notification prompt. onResume and onPause pair the React host calls
 * and the Wi-Fi receiver calls, and onResume hands any pending notification extras to PushBridge.
 * The companion object holds the alive flag and a pending extras bundle, and
 * PushNotificationActivity reads and writes that shared static state.
 */
package com.beltaro.features.main.activity

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.beltaro.service.site.SiteUtil
import com.facebook.react.ReactInstanceManager
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.dravifen.CiscoLogger as Logger
import app.database2.RealmManager
import ui.blockui.WindowFocusObservable
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.push.PushBridge
import resources.StringResources
import app.theme.isDarkMode
import app.util.AppPrefs
import app.util.LocationHelper
import version.VersionUtil
import app.wifi.WifiReactActivity

class MainActivity : WifiReactActivity(), DefaultHardwareBackBtnHandler {

    /**
     * Created in onCreate. The update listener and onActivityResult both use it, so they need
     * onCreate to have run first.
     */
    private lateinit var versionUtil: VersionUtil
    /**
     * Holds a copy of the previous configuration. onCreate seeds it and onConfigurationChanged
     * replaces it after each change. While it is null, no night-mode change is reported.
     */
    private var lastConfiguration: Configuration? = null
    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult to pick out the update
     * flow's result.
     */
    private val updateRequestCode = 12000

    /**
     * Play Core fetches the update info asynchronously, so this returns at once. All decisions are
     * made later in the success listener. Failure and completion are only logged.
     */
    private fun checkAppUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            val availableVersionCode = appUpdateInfo.availableVersionCode()
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion packageName: " + appUpdateInfo.packageName())
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion availableVersionCode: $availableVersionCode")
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion clientVersionStalenessDays: " + appUpdateInfo.clientVersionStalenessDays())
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion installStatus: " + appUpdateInfo.installStatus())
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion updatePriority: " + appUpdateInfo.updatePriority())
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion updateAvailability: " + appUpdateInfo.updateAvailability())
            val typeImmediate = 1
            // Immediate update when allowed, flexible (0) otherwise
            val updateType = if (appUpdateInfo.isUpdateTypeAllowed(typeImmediate)) typeImmediate else 0
            // Repeats the check above only so it can be logged.
            val allowed = appUpdateInfo.isUpdateTypeAllowed(1)
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion isUpdateTypeAllowed: $allowed")
            // Only the availability value 2, logged below as UPDATE_AVAILABLE, goes on. Any other
            // value ends the listener with nothing done.
            if (appUpdateInfo.updateAvailability() == 2) {
                // The available code is saved before shouldShowUpdateDialog is asked.
                versionUtil.saveAvailableVersionCode(availableVersionCode)
                if (versionUtil.shouldShowUpdateDialog()) {
                    Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion UPDATE_AVAILABLE show upgrade dialog")
                    // Uses immediate type 1 when it is allowed and 0 otherwise. The result returns
                    // through onActivityResult with updateRequestCode.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, this, updateRequestCode)
                } else {
                    Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion no need to show upgrade dialog")
                }
            }
        }
        appUpdateInfoTask.addOnFailureListener { Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion failed with error: $it") }
        appUpdateInfoTask.addOnCompleteListener { Logger.logCore.logDebug(MainActivity::class.java.simpleName, "checkVersion oncomplete: $it") }
    }

    /**
     * Prompts only when system notifications are off and the user has not already picked Later.
     * Picking Later stores a flag through PushBridge that stops later prompts.
     */
    private fun checkNotificationsEnabled() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        Logger.logCore.logDebug(MainActivity::class.java.simpleName, "areNotificationsEnabled " + notificationManager.areNotificationsEnabled())
        if (!notificationManager.areNotificationsEnabled() && !PushBridge.isEnableNotificationLater(this)) {
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "showDialogToNotificationSettings when user not Press set it later")
            showNotificationDialog()
        }
    }
    /**
     * When null, the back key and menu key fall through to default activity handling, and the
     * React host pause and resume calls are skipped.
     */
    private var reactDelegate: ReactInstanceManager? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logCore.logDebug(MainActivity::class.java.simpleName, "onActivityResult requestCode=$requestCode resultCode=$resultCode data=${data?.extras}")

        // Only cancellation of the update flow is reported to VersionUtil. Other result codes for
        // this request are only logged.
        if (requestCode == updateRequestCode) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    versionUtil.onUpdateCancelled()
                }
            }
        }
    }

    override fun onBackPressed() {
        if (reactDelegate != null) {
            reactDelegate!!.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    private fun handleConfigurationChange(newConfig: Configuration) {
        if (isNightModeChanged(newConfig)) {
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "configurationChanged night config changed")
            window.decorView.setBackgroundColor(if (isDarkMode) Color.BLACK else Color.WHITE)
        }
    }

    /**
     * Example: switching the system theme from light to dark changes uiMode, so diff sets the
     * CONFIG_UI_MODE bit and this returns true. A rotation alone leaves that bit clear and returns
     * false, as does a missing previous configuration.
     */
    private fun isNightModeChanged(newConfig: Configuration): Boolean {
        return lastConfiguration?.let { lastConfig ->
            (newConfig.diff(lastConfig) and ActivityInfo.CONFIG_UI_MODE) == ActivityInfo.CONFIG_UI_MODE
        } ?: false
    }

    /**
     * lastConfiguration is updated last because isNightModeChanged must compare against the
     * previous configuration, not the new one.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Emit event
        val intent = Intent("onConfigurationChanged")
        // Configuration is Parcelable, so the whole object travels as the newConfig extra.
        intent.putExtra("newConfig", newConfig)
        sendBroadcast(intent)

        handleConfigurationChange(newConfig)

        lastConfiguration = newConfig
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isMainActivityAlive = true
        versionUtil = VersionUtil(this)
        Logger.logCore.logDebug(MainActivity::class.java.simpleName, "onCreated $savedInstanceState")

        checkAppUpdate()
        if (LocationHelper.isLocationEnabled(this)) {
            LocationHelper.startUpdates(this)
        }
        // The copy constructor keeps later in-place changes to resources.configuration from
        // shifting the baseline.
        lastConfiguration = Configuration(resources.configuration)
        CoroutineScope(Dispatchers.Main).launch {
            // Reapply the window background after a short delay
            delay(3000)
            // this@MainActivity is needed because inside launch, this is the coroutine scope.
            window.decorView.setBackgroundColor(if (this@MainActivity.isDarkMode) Color.BLACK else Color.WHITE)
        }

        SiteUtil.loadCountryCodeMap(this)

        // FCM logic to register token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                task.exception?.let {
                    Logger.logCore.logError(MainActivity::class.java.simpleName, "Fetching FCM registration token failed", it)
                }
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val token = task.result
            // The token is saved to AppPrefs before PushBridge receives it.
            uploadFcmToken(token!!)
            PushBridge.onNewToken(this, token)
        }
        // Runs right after the token request starts and does not wait for the token.
        checkNotificationsEnabled()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once this is cleared, PushNotificationActivity sends later notification taps to
        // StartupActivity.
        isMainActivityAlive = false
    }

    /**
     * When a React instance manager is set, the menu key opens the React developer options dialog.
     * Otherwise the key goes to default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU && reactDelegate != null) {
            reactDelegate!!.showDevOptionsDialog()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        if (reactDelegate != null) reactDelegate!!.onHostPause(this)
        // Pairs with registerWifiReceiver in onResume.
        unregisterWifiReceiver()
    }

    override fun onResume() {
        super.onResume()
        Logger.logCore.logDebug(MainActivity::class.java.simpleName, "onResume at ${System.currentTimeMillis()}")
        // Logs the number of open Realm instances for the default configuration. This is for
        // diagnostics only.
        val realmRefCount = Realm.getGlobalInstanceCount(RealmManager.getDefaultConfig())
        Logger.logCore.logDebug(MainActivity::class.java.simpleName, "Realm ref count: $realmRefCount")

        if (reactDelegate != null) reactDelegate!!.onHostResume(this, this)
        registerWifiReceiver()
        val intentExtras = intent.extras
        intentExtras?.keySet()?.let {
            for (key in it)
                Logger.logCore.logDebug(MainActivity::class.java.simpleName, "onResume intentExtras extras[$key]=" + intentExtras.getString(key))
        }
        // Extras on the launching intent take priority over the static pending bundle. They are
        // cleared after posting so that a later onResume on the same intent does not post them
        // again. The static bundle is cleared below in every case.
        if (intentExtras != null) {
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "postNotificationBundleToJS with intentExtras")
            PushBridge.postNotificationBundle(intentExtras)
            intent.replaceExtras(null as Bundle?)
        } else if (extras != null) {
            Logger.logCore.logDebug(MainActivity::class.java.simpleName, "postNotificationBundleToJS with extras")
            PushBridge.postNotificationBundle(extras!!)
        }
        extras = null
    }


    /* This method is called when Activity focus is changed */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        WindowFocusObservable.updateFocus(hasFocus)
        Logger.logCore.logDebug(MainActivity::class.java.simpleName, "onWindowFocusChanged: hasFocus=$hasFocus")
    }

    /**
     * The name of the JavaScript component the React host renders in this activity.
     */
    override fun getMainComponentName(): String = "RNMainScreen"

    private fun uploadFcmToken(token: String) {
        AppPrefs.setFcmNewToken(this, token)
    }

    private fun showNotificationDialog() {
        AlertDialog.Builder(this)
                .setTitle(StringResources.notificationDialogTitle)
                .setMessage(StringResources.notificationDialogMessage)
                .setPositiveButton(StringResources.notificationDialogSettings) { dialog2: DialogInterface?, which: Int -> openNotificationSettings(this) }
                .setNegativeButton(StringResources.notificationDialogLater) { dialog: DialogInterface?, which: Int ->
                    Logger.logCore.logDebug(MainActivity::class.java.simpleName, "setUserEnableNotificationLater")
                    // Once this flag is stored, checkNotificationsEnabled stops showing the
                    // dialog.
                    PushBridge.setEnableNotificationLater(this)
                }
                .show()
    }

    private fun openNotificationSettings(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        // Opens the system notification settings for this app's package.
        context.startActivity(intent)
    }

    companion object {
        /**
         * Set by PushNotificationActivity through setPendingExtras and consumed once by the next
         * onResume.
         */
        private var extras: Bundle? = null
        /**
         * True from onCreate until onDestroy. Outside code reads it through isAlive.
         */
        private var isMainActivityAlive = false

        val isAlive: Boolean
            get() = isMainActivityAlive

        fun setPendingExtras(bundle: Bundle?) {
            extras = bundle
        }

        @Suppress("UNUSED")
        private val TAG = MainActivity::class.java.simpleName
    }
}
