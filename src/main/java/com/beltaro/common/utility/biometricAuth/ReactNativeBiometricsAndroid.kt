package com.beltaro.common.utility.biometricAuth

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.rnbiometrics.ReactNativeBiometrics
import com.rnbiometrics.SimplePromptCallback
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class ReactNativeBiometricsAndroid(reactContext: ReactApplicationContext) : ReactNativeBiometrics(reactContext) {
    private val promptExecutor: Executor = Executors.newSingleThreadExecutor()
    override fun getName(): String {
        return "ReactNativeBiometricsAndroid"
    }

    @ReactMethod
    override fun isSensorAvailable(promise: Promise) {
        super.isSensorAvailable(promise)
    }

    @ReactMethod
    override fun simplePrompt(params: ReadableMap, promise: Promise) {
        // The prompt is built and shown from the UI thread.
        UiThreadUtil.runOnUiThread(Runnable {
            // Any failure here, such as a missing key, no activity or a failed cast, rejects the
            // promise with the same text as code and message.
            try {
            /**
             * Both promptMessage and cancelButtonText are read directly
             * from the values given by the calling JS method.
             */
            val cancelButtonText = params.getString("cancelButtonText")
            // getString throws for an absent key (NoSuchKeyException), as do the !! below for a null value.
            val promptMessage = params.getString("promptMessage")

            val executingLogic = SimplePromptCallback(promise)
            // Throws if there is no current activity or it is not a FragmentActivity.
            val reactActivity = currentActivity as FragmentActivity
            // One executor shared by all calls; the callback runs on that thread, not the UI thread.
            val executor: Executor = promptExecutor
            val biometricPrompt = BiometricPrompt(reactActivity, executor, executingLogic)
            val keyguardManager = reactActivity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val isDeviceSecure = keyguardManager.isDeviceSecure
            val promptInfo: BiometricPrompt.PromptInfo

            val usePasscode: Int
            val allowedAuthenticator: Int

            // allow fallback
            if (isDeviceSecure) {
                usePasscode = 1
                allowedAuthenticator = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
            } else {
                usePasscode = 0
                allowedAuthenticator = BIOMETRIC_WEAK
            }
            // cancelButtonText is passed only in the non-secure branch, so only there must it be
            // non-null (the key itself is read above in both cases).
            if (usePasscode != 0) {
                promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setAllowedAuthenticators(allowedAuthenticator)
                    .setTitle(promptMessage!!)
                    .build()
            } else {
                promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setAllowedAuthenticators(allowedAuthenticator)
                    .setTitle(promptMessage!!)
                    .setNegativeButtonText(cancelButtonText!!)
                    .build()
            }


            biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
            promise.reject(
                "Error displaying local biometric prompt: " + e.message,
                "Error displaying local biometric prompt: " + e.message
            )
        }
    })
}
}
