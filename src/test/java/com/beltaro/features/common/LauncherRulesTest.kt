package com.beltaro.features.common

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import host.PhoneHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/** The launcher's rules: the 20 s unlock window, the passcode/biometric mode switch, the root check. */
@RunWith(RobolectricTestRunner::class)
class LauncherRulesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val lines = mutableListOf<JSONObject>()
    private val phone = PhoneHost(context) { lines.add(it) }

    /** Starts the launcher and returns the screen it opened. */
    private fun launch(): String {
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        lines.clear()
        phone.start(Intent(context, StartupActivity::class.java))
        phone.settle()
        return lines.filter { it.optString("state") != "finished" }.map { it.getString("activity") }.last { it != "StartupActivity" }
    }

    private fun pref(key: String) = context.getSharedPreferences("app_prefs", 0).all[key]

    /** Launches with the last unlock [age] ms old when the launcher is created (the app reads the real clock). */
    private fun launchWithLastUnlock(age: Long): String {
        val stamp = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, state: Bundle?) {
                phone.preference("app_prefs", "last_bio_auth_time", System.currentTimeMillis() - age)
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        context.registerActivityLifecycleCallbacks(stamp)
        try {
            return launch()
        } finally {
            context.unregisterActivityLifecycleCallbacks(stamp)
        }
    }

    @Test
    fun theLockShowsOnceTheLastUnlockIs20SecondsOld() {
        phone.security(biometrics = true, screenLock = true)
        phone.preference("app_prefs", "bio_auth_enabled", true)
        assertEquals("BiometricAuthActivity", launchWithLastUnlock(20_000))
        assertEquals("MainActivity", launchWithLastUnlock(19_500))
        assertEquals("BiometricAuthActivity", launchWithLastUnlock(20_000))
    }

    @Test
    fun theLockModeFollowsWhatThePhoneOffers() {
        // Never chosen: the lock is on wherever biometrics are there; switched off: no lock.
        phone.security(biometrics = true, screenLock = false)
        assertEquals("BiometricAuthActivity", launch())
        phone.preference("app_prefs", "bio_auth_enabled", false)
        phone.preference("app_prefs", "passcode_enabled", false)
        assertEquals("MainActivity", launch())

        // Biometric mode without a screen lock falls back to passcode mode, and the lock stays on.
        phone.preference("app_prefs", "bio_auth_enabled", true)
        assertEquals("BiometricAuthActivity", launch())
        assertEquals(false, pref("bio_auth_enabled"))
        assertEquals(true, pref("passcode_enabled"))
    }

    @Test
    fun aRootedPhoneClosesTheLauncher() {
        ShadowBuild.setTags("release-keys,test-keys")
        val launcher = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        // Location not granted yet: the launcher would wait for the answer, but the root check ends it.
        val end = System.currentTimeMillis() + 3_000
        while (!launcher.isFinishing && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(launcher.isFinishing)
        // Location granted: the launcher opens no screen after it.
        phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        lines.clear()
        phone.start(Intent(context, StartupActivity::class.java))
        phone.settle()
        assertEquals(listOf("StartupActivity"), lines.filter { it.has("activity") }.map { it.getString("activity") }.distinct())
    }
}
