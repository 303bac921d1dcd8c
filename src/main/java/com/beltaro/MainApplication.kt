/*
 * Sets up process-wide state at startup: logging, the stored appearance, native library loading, a
 * React Native host with a fixed package list, startup reporting, the Realm database and the job
 * manager. onCreate runs these steps in order and publishes the instance through the companion so
 * other code can reach the application context. A React instance listener records the React
 * context once JavaScript has loaded. A shared preferences listener reapplies the night mode
 * whenever the appearance key changes, and onTerminate removes both listeners.
 */
package com.beltaro

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode
import androidx.core.content.ContextCompat
import app.database2.RealmManager
import app.diagnostics.DiagnosticsPackage
import app.util.AppPrefs
import app.util.AppStartupReporter
import app.wifi.WifiReactActivity
import app.wifi.CiscoReactPackage as WifiReactPackage
import com.beltaro.common.library.job.RNCiscoDeviceJobPackage as DeviceJobPackage
import com.beltaro.common.library.job.JobManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.dravifen.CiscoLogger as RNLogger
import com.reactnativecommunity.picker.RNCPickerPackage
import com.rncamerakit.RNCameraKitPackage
import com.swmansion.rnscreens.RNScreensPackage
import com.th3rdwave.safeareacontext.SafeAreaContextPackage
import cl.json.ShareApplication as FileProviderApplication
import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsPackage
import io.invertase.firebase.appcheck.ReactNativeFirebaseAppCheckPackage
import io.invertase.firebase.firestore.ReactNativeFirebaseFirestorePackage
import io.realm.Realm
import org.wonday.orientation.OrientationActivityLifecycle
import storage.prefs.StorageUtils
import storage.prefs.StoragePackage

class MainApplication : Application(), ReactApplication, FileProviderApplication {

  /**
   * Built once per application object; its package list decides which native modules and views the
   * JavaScript side can use.
   */
  private val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> {
        return listOf(
          linked.LinkedReactPackage(),
          bundled.BundledReactPackage(),
          WifiReactPackage(),
          io.invertase.firebase.app.ReactNativeFirebaseAppPackage(),
          extra.ExtraReactPackage(),
          ReactNativeFirebaseAnalyticsPackage(),
          ReactNativeFirebaseFirestorePackage(),
          ReactNativeFirebaseAppCheckPackage(),
          additional.AdditionalReactPackage(),
          com.zoontek.rnpermissions.RNPermissionsPackage(),
          SvgPackage(),
          cl.json.RNSharePackage(),
          DiagnosticsPackage(),
          community.CommunityReactPackage(),
          StoragePackage(),
          DeviceJobPackage(),
          SafeAreaContextPackage(),
          com.learnium.RNDeviceInfo.RNDeviceInfo(),
          RNScreensPackage(),
          RNCPickerPackage(),
          RNCameraKitPackage(),
          com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage(),
          vendor.VendorReactPackage(),
          com.rnfs.RNFSPackage(),
          com.rnziparchive.RNZipArchivePackage(),
          com.tectiv3.aes.RCTAesPackage(),
          nativebridge.NativeBridgeReactPackage(),
          com.oblador.storereview.StoreReviewPackage(),
          com.brentvatne.react.ReactVideoPackage(),
          org.wonday.orientation.OrientationPackage(),
          com.reactnativepagerview.PagerViewPackage()
        )
      }

      override fun getJSMainModuleName(): String {
        return "index"
      }

      // With developer support off, React Native loads the JavaScript bundle shipped with the app
      // instead of fetching one from a development server.
      override fun getUseDeveloperSupport(): Boolean {
        return false
      }

      // The new architecture and Hermes are both off, which fits TurboModules being switched off
      // in onCreate.
      override fun isNewArchEnabled(): Boolean {
        return false
      }

      override fun isHermesEnabled(): Boolean {
        return false
      }
    }


  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

  override fun getReactHost(): ReactHost = DefaultReactHost.getDefaultReactHost(applicationContext, getReactNativeHost())

  override fun getFileProviderAuthority(): String {
    return "com.example.beltaro.provider"
  }

  /**
   * AppPrefs is initialized first so the file-log setting can be read from it; console logging is
   * always on, while file logging follows that stored flag.
   */
  private fun initLogging() {
    AppPrefs.init(this)
    val showFileLogs = AppPrefs.isFileLogEnabled(applicationContext)

    RNLogger.logCore.init(
      context = this,
      isLogEnable = true,
      isFileLogEnable = showFileLogs
    )
  }

  /**
   * This function defines how the realm database is configured
   */
  private fun initRealm() {
    // init realm
    Realm.init(this)

    // set default configuration
    Realm.setDefaultConfiguration(RealmManager.getDefaultConfig())
  }

  /**
   * Runs from the React instance listener; afterwards reactContext is non-null and
   * WifiReactActivity is marked as having its JavaScript loaded.
   */
  private fun onReactContextInitialized(app: MainApplication, context: ReactContext) {
    app.reactContext = context
    WifiReactActivity.setJavascriptLoaded(true)
    Log.d(Companion.TAG, "Javascript Loaded")
  }

  override fun onCreate() {
    super.onCreate()
    // Registered first so the orientation callbacks see every activity created from here on.
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance())

    // Set before registerReactListener creates the React instance manager, so the flag is in place
    // when React starts.
    ReactFeatureFlags.useTurboModules = false

    // initialize static companion attributes for later access
    instance = this

    // Logging comes before the steps below so that later ones, such as applyAppearance, can write
    // log entries.
    initLogging()

    sharedPref = StorageUtils(applicationContext)

    // Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
    // passed straight to register could be collected and stop firing.
    preferenceListener =
      SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        onSharedPreferenceChanged(this, preferences, key)
      }

    sharedPref?.let {
      applyAppearance(it)
      it.getPrefs.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    // SoLoader loads React Native's native libraries, so it is initialized before
    // registerReactListener builds the React instance manager.
    SoLoader.init(this, /* native exopackage */ false)

    registerReactListener()

    AppStartupReporter.holder.getInstance(this).reportAppStartup()

    AppStartupReporter.holder.getInstance(this).reportStartup()

    // initRealm calls Realm.init before setting the default configuration, and the job manager is
    // started only after the database is configured.
    initRealm()

    /** initialize Job manager */
    JobManager.Companion
      .init(this)
  }

  /**
   * Accessing appContext before onCreate has set instance throws, because instance is lateinit.
   */
  companion object {
    /**
     * static access to the current [MainApplication] instance.
     */
    lateinit var instance: MainApplication

    /**
     * The application context of [instance].
     */
    val appContext: Context get() = instance.applicationContext

    /**
     * Class name used as log tag.
     */
    private val TAG: String = MainApplication::class.java.simpleName
  }

  /**
   * Stays null until the React instance listener fires, and only this class can set it.
   */
  var reactContext: ReactContext? = null
    private set

  private var sharedPref: StorageUtils? = null

  private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

  /**
   * Built once so the same listener object is added in registerReactListener and removed in
   * unregisterReactListener; a fresh lambda would not match on removal.
   */
  private val reactHostFactory =
    ReactInstanceManager.ReactInstanceEventListener { context ->
      onReactContextInitialized(this, context)
    }

  /**
   * Gets called on every shared preferences change done via [SharedPreferences].
   */
  private fun onSharedPreferenceChanged(
    app: MainApplication,
    preferences: SharedPreferences,
    key: String?,
  ) {
    // A null key, which the framework can pass when preferences are cleared, and any key other
    // than appearance, leave the night mode unchanged.
    when (key) {
      "appearance" -> app.sharedPref?.let { app.applyAppearance(it) }
    }
  }

  private fun registerReactListener() {
    getReactNativeHost().getReactInstanceManager().addReactInstanceEventListener(reactHostFactory)
  }

  private fun unregisterReactListener() {
    getReactNativeHost().getReactInstanceManager().removeReactInstanceEventListener(reactHostFactory)
  }

  /**
   * Sets the default night mode of the application from the stored appearance.
   */
  private fun applyAppearance(sharedPref: StorageUtils) {
    // A missing value defaults to follow_system. Matching is exact, so a stored value of Dark with
    // a capital D falls through to following the system.
    val curAppearance = sharedPref.get("appearance", "follow_system")
    RNLogger.logCore.logWarning(
      this@MainApplication::class.java.simpleName,
      "current appearance: $curAppearance"
    )
    when (curAppearance) {
      "dark" -> setDefaultNightMode(MODE_NIGHT_YES)
      "light" -> setDefaultNightMode(MODE_NIGHT_NO)
      else -> {
        // either 'system default' or no appearance at all, so
        // set the default back to automatic by the system
        setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM)
      }
    }
  }

  /**
   * Removes the listeners in the reverse of the order onCreate added them. Android calls
   * onTerminate only in emulated process environments, so this does not run on regular devices.
   */
  override fun onTerminate() {
    unregisterReactListener()

    sharedPref?.let { it.getPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener) }

    super.onTerminate()
  }

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
    // Only this two-argument overload is redirected; on API 33 and above registration goes through
    // ContextCompat against the application context, while lower levels keep the default
    // behaviour.
    return if (Build.VERSION.SDK_INT >= 33) {
      // Android 13+ needs an explicit export flag; receivers are registered as not exported
      ContextCompat.registerReceiver(applicationContext, receiver, filter!!, ContextCompat.RECEIVER_NOT_EXPORTED)
    } else {
      super.registerReceiver(receiver, filter)
    }
  }
}
