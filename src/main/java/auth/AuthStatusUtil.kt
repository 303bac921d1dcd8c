package auth

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import app.util.AppPrefs

/**
 * What the device offers for the app lock (biometrics, a screen lock) and whether the app lock is
 * switched on.
 */
class AuthStatusUtil {
    companion object {
        /**
         * True when a biometric of at least weak class is enrolled and usable.
         */
        fun isBiometricAuthAvailable(context: Context): Boolean {
            return BiometricManager.from(context).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        }

        /**
         * True when the device has a PIN, pattern or password lock.
         */
        fun isDeviceSecured(context: Context): Boolean {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguardManager.isDeviceSecure
        }

        /**
         * True when the app lock is on, by biometrics or by passcode.
         */
        fun isAuthEnabled(context: Context): Boolean {
            return AppPrefs.isBioAuthEnabled(context) || AppPrefs.isPasscodeEnabled(context)
        }
    }
}
