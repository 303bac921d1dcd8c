/*
 * Stand-in for the npm React Native library react-native-biometrics (not served on Maven): the prompt
 * callback that settles the JavaScript promise. Success resolves {success: true}; a cancel by the user
 * resolves {success: false, error}; any other error rejects.
 */
package com.rnbiometrics;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

public class SimplePromptCallback extends BiometricPrompt.AuthenticationCallback {
    private final Promise promise;

    public SimplePromptCallback(Promise promise) {
        super();
        this.promise = promise;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
            WritableMap resultMap = Arguments.createMap();
            resultMap.putBoolean("success", false);
            resultMap.putString("error", "User cancellation");
            promise.resolve(resultMap);
        } else {
            promise.reject(errString.toString(), errString.toString());
        }
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        WritableMap resultMap = Arguments.createMap();
        resultMap.putBoolean("success", true);
        promise.resolve(resultMap);
    }
}
