/*
 * Stand-in for the npm React Native library react-native-biometrics (not served on Maven): the module
 * the project extends. Only the members the project calls or overrides: getName, isSensorAvailable and
 * simplePrompt, over androidx.biometric.
 */
package com.rnbiometrics;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.Executors;

/**
 * Only isSensorAvailable and simplePrompt exist. Unlike react-native-biometrics, which also
 * creates keys and signatures and lets callers allow device credentials, both methods here accept
 * strong-class biometrics alone.
 */
public class ReactNativeBiometrics extends ReactContextBaseJavaModule {

    public ReactNativeBiometrics(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactNativeBiometrics";
    }

    /** Resolves {available, biometryType} when a biometric can be used, else {available: false, error}. */
    @ReactMethod
    public void isSensorAvailable(Promise promise) {
        try {
            BiometricManager biometricManager = BiometricManager.from(getReactApplicationContext());
            int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            WritableMap resultMap = Arguments.createMap();
            if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
                resultMap.putBoolean("available", true);
                resultMap.putString("biometryType", "Biometrics");
            } else {
                resultMap.putBoolean("available", false);
                switch (canAuthenticate) {
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        resultMap.putString("error", "BIOMETRIC_ERROR_NO_HARDWARE");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        resultMap.putString("error", "BIOMETRIC_ERROR_HW_UNAVAILABLE");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        resultMap.putString("error", "BIOMETRIC_ERROR_NONE_ENROLLED");
                        break;
                    default:
                        resultMap.putString("error", "BIOMETRIC_ERROR_UNKNOWN");
                        break;
                }
            }
            promise.resolve(resultMap);
        } catch (Exception e) {
            promise.reject("Error detecting biometrics availability: " + e.getMessage(),
                    "Error detecting biometrics availability: " + e.getMessage());
        }
    }

    /** Shows a biometric prompt titled promptMessage with a cancelButtonText button; the result goes to the promise. */
    @ReactMethod
    public void simplePrompt(final ReadableMap params, final Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            try {
                String promptMessage = params.getString("promptMessage");
                String cancelButtonText = params.getString("cancelButtonText");
                // A current activity that is not a FragmentActivity fails this cast, and a null
                // activity makes the prompt constructor throw; the catch turns either into a
                // rejection.
                FragmentActivity activity = (FragmentActivity) getCurrentActivity();
                BiometricPrompt biometricPrompt = new BiometricPrompt(activity,
                        Executors.newSingleThreadExecutor(), new SimplePromptCallback(promise));
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(promptMessage)
                        .setNegativeButtonText(cancelButtonText)
                        .build();
                biometricPrompt.authenticate(promptInfo);
            } catch (Exception e) {
                promise.reject("Error displaying local biometric prompt: " + e.getMessage(),
                        "Error displaying local biometric prompt: " + e.getMessage());
            }
        });
    }
}
