package com.beltaro.features.common

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.util.AppPrefs
import com.beltaro.R
import com.beltaro.features.main.activity.MainActivity
import com.dravifen.CiscoLogger

/**
 * The app lock. StartupActivity opens it when the lock is on and the last unlock is older than
 * 20 s. It shows the biometric prompt (the device PIN, pattern or password is allowed too when
 * the device has one); an unlock records the time and opens MainActivity, anything else closes
 * the app.
 */
class BiometricAuthActivity : AppCompatActivity() {

    // True when the activity is recreated and the prompt from before is still in place.
    private var promptRestored = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As on StartupActivity: no screenshots of the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        promptRestored = savedInstanceState != null
        showPrompt()
    }

    private fun showPrompt() {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_prompt_title))
        // The device credential is a fallback only when the device has one; a prompt without it
        // needs its own cancel button.
        if (keyguardManager.isDeviceSecure) {
            builder.setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
        } else {
            builder.setAllowedAuthenticators(BIOMETRIC_WEAK)
                .setNegativeButtonText(getString(R.string.biometric_prompt_cancel))
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onUnlocked()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                CiscoLogger.logCore.logInfo(TAG, "authentication ended: $errorCode $errString")
                finishAndRemoveTask()
            }
        })
        if (!promptRestored) {
            prompt.authenticate(builder.build())
        }
    }

    private fun onUnlocked() {
        CiscoLogger.logCore.logInfo(TAG, "authentication succeeded")
        AppPrefs.setLastBioAuthenticateTime(this, System.currentTimeMillis())
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps Back from returning to the lock screen.
        finish()
    }

    companion object {
        private val TAG = BiometricAuthActivity::class.java.simpleName
    }
}
