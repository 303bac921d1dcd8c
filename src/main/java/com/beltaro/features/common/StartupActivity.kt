/*
 * Gates app startup. onCreate finishes the task when RootChecker reports a rooted device or when a
 * debugger is attached, marks the window secure, and then routes on location permission. With
 * permission it goes straight to launchNextActivity. Without it, it requests permission, and
 * onRequestPermissionsResult calls launchNextActivity whatever the answer. launchNextActivity
 * first reconciles the stored passcode and biometric choices with the device state, then opens
 * BiometricAuthActivity or MainActivity and finishes this screen.
 */
package com.beltaro.features.common

import android.content.Intent
import android.os.Bundle
import android.os.Debug
import android.view.WindowManager
import auth.AuthStatusUtil
import app.wifi.WifiReactActivity
import com.beltaro.features.main.activity.MainActivity
import com.dravifen.CiscoLogger
import kotlinx.coroutines.CoroutineScope
import security.RootChecker
import app.util.AppPrefs
import app.util.LocationHelper

@Suppress("KotlinJniMissingFunction")
class StartupActivity : WifiReactActivity() {

    external fun antiDebug()
    companion object {
        init {
            System.loadLibrary("AntiDebugger")
        }
    }

    private fun exitIfDebuggerAttached() {
        if (Debug.isDebuggerConnected()){
            CiscoLogger.logCore.logError(StartupActivity::class.java.simpleName,"Attached debugger, cannot continue using app")
            finishAndRemoveTask()
        }
    }

    private fun startRootCheck() {
        val rootChecker = RootChecker(this)
        // The root check runs before onCreate goes on, so a rooted device never reaches the next
        // screen.
        if(rootChecker.isRooted()){
            CiscoLogger.logCore.logError(CoroutineScope::class.java.simpleName,"The device is rooted, cannot continue using app")
            finishAndRemoveTask()
        }else{
            CiscoLogger.logCore.logInfo(CoroutineScope::class.java.simpleName,"The device is not rooted, can continue using app")
        }
    }

    private fun launchNextActivity() {
        // Biometric check
        val appPrefs = AppPrefs
        val isPasscodeSet = appPrefs.isPasscodeEnabledSet(applicationContext)
        val isBioAuthSet = appPrefs.isBioAuthEnabledSet(applicationContext)
        val isPasscodeEnabled = appPrefs.isPasscodeEnabled(applicationContext)
        val isBioAuthEnabled = appPrefs.isBioAuthEnabled(applicationContext)
        val biometricHelper = AuthStatusUtil
        val isBiometricAuthAvailable = biometricHelper.isBiometricAuthAvailable(this)
        val isDeviceSecured = biometricHelper.isDeviceSecured(this)

        // The device has a screen lock and the app is on passcode with biometrics off, so the
        // stored choice switches to biometrics.
        if (isDeviceSecured && isPasscodeEnabled && !isBioAuthEnabled) {
            appPrefs.setBioAuthEnabled(this, true)
            appPrefs.setPasscodeEnabled(this, false)
        }
        // This is the reverse case: biometrics are available and chosen but the device has no
        // screen lock, so the stored choice falls back to passcode.
        if (isBiometricAuthAvailable && !isDeviceSecured && isBioAuthEnabled && !isPasscodeEnabled) {
            appPrefs.setBioAuthEnabled(this, false)
            appPrefs.setPasscodeEnabled(this, true)
        }
        val lastBioAuthTime = appPrefs.getLastBioAuthenticateTime(this)

        // Re-authentication is due once 20000 ms or more have passed since the last biometric
        // authentication; for example, last at 1000 and now at 25000 gives 24000, which is
        // expired.
        val isAuthTimeExpired = (System.currentTimeMillis() - lastBioAuthTime) >= 20000
        // Each swap above keeps exactly one of the two methods enabled, so the OR here gives the
        // same answer with the flags read before the swaps. The last clause sends a first run,
        // where neither preference was ever set, to the biometric screen.
        intent = if (isBiometricAuthAvailable && isAuthTimeExpired && (isBioAuthEnabled || isPasscodeEnabled || !isPasscodeSet && !isBioAuthSet)) {
            Intent(this, BiometricAuthActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        startActivity(intent)
        // Finishing takes the startup screen off the back stack.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startRootCheck()
        exitIfDebuggerAttached()
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A rooted device or an attached debugger has finished this screen; nothing opens next.
        if (isFinishing) return
        val locationHelper = LocationHelper

        if (locationHelper.hasLocationPermissions(this)) {
            launchNextActivity()
        } else {
            locationHelper.requestLocationPermissions(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This runs for any requestCode and whether permission was granted or denied, so the user
        // moves on either way.
        launchNextActivity()
    }
}
