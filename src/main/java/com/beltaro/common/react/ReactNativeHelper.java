/*
 * Exposes native Android operations to React Native JavaScript: copying to the clipboard, writing
 * a string into the app cache directory, passing an action map to the current activity, setting a
 * Wi-Fi fallback flag, keeping the screen on, and reading or setting auth preference flags.
 * Results go back through a Callback or a Promise, and each auth query or setter settles its
 * Promise right after one synchronous call into a companion helper. Window and activity work looks
 * up the current activity on every call and posts to its UI thread, doing nothing when there is
 * none.
 */
package com.beltaro.common.react;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import auth.AuthStatusUtil;
import app.wifi2.WifiConnector;
import app.util.AppPrefs;
import app.util.ClipboardHelper;
import app.wifi.WifiReactActivity;

public class ReactNativeHelper extends ReactContextBaseJavaModule {

    public static final String TAG = "ReactNativeHelperTAG";

    public ReactNativeHelper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this exact string, so renaming it breaks every caller
        // on the JS side.
        return "ReactNativeHelper";
    }

    @ReactMethod
    public void copyDataToClipboard(String label, String content, Callback callback) {
        ClipboardHelper.Companion.copyToClipboard(label, content, getReactApplicationContext());
        // The callback gets no arguments, so JavaScript learns only that the copy call returned.
        callback.invoke();
    }

    @ReactMethod
    public void saveStringToCacheFile(String content, String fileName, Promise promise) {
        // An activity context is preferred, with the application context as the fallback when
        // nothing is in the foreground; both give the app's cache directory.
        Context context = getCurrentActivity();
        if (context == null) {
            context = getReactApplicationContext().getApplicationContext();
        }
        String FILENAME = fileName;
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, FILENAME);
        BufferedWriter writer = null;
        try {
            // The trailing separator matters: a name such as "../x" canonicalizes outside the
            // cache folder and is rejected, and a sibling folder whose name merely begins with
            // "cache" cannot pass the prefix test.
            String cachePath = cacheDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(cachePath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // FileWriter without an append flag truncates any existing file of the same name.
            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            writer = new BufferedWriter(fileWriter);
            writer.write(content);
            Log.d(TAG, "saveStringToCacheFile:" + file.getAbsolutePath());
            // JavaScript receives the absolute path of the written file, while any IOException,
            // including a rejected name, rejects the promise.
            promise.resolve(file.getAbsolutePath());
        } catch (IOException e) {
            promise.reject(e);
        } finally {
            // Closing the BufferedWriter flushes the text to disk, and errors from close are only
            // logged.
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                Log.d(TAG, "saveStringToCacheFile: exception " + e.getLocalizedMessage());
            }
        }
    }

    @ReactMethod
    public void invokeNative(Integer eventId, ReadableMap props, Promise promise) {
        Activity activity = getCurrentActivity();
        // With no activity the promise is rejected with code "1", and the instanceof test below is
        // then false.
        if (activity == null) promise.reject(String.valueOf(1), "Unknown Activity");
        // Only a WifiReactActivity receives the props map, and dispatchAction runs on its UI
        // thread.
        if (activity instanceof WifiReactActivity) {
            WifiReactActivity wifiActivity = (WifiReactActivity) activity;
            // Dispatch action always on UI Thread
            wifiActivity.runOnUiThread(() -> wifiActivity.dispatchAction(props));
        }
    }

    @ReactMethod
    public void enableWifiCheck(boolean enable) {
        // Nothing is reported back to JavaScript; the flag goes straight to WifiConnector's
        // companion.
        WifiConnector.Companion.setFallbackEnabled(enable);
    }

    @ReactMethod
    public void activateScreenOn() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // Window flags are changed on the UI thread, and FLAG_KEEP_SCREEN_ON keeps the display
            // awake while this window is visible.
            currentActivity.runOnUiThread(() -> currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    @ReactMethod
    public void deactivateScreenOn() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // Clearing the same flag lets the screen time out again.
            currentActivity.runOnUiThread(() -> currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    @ReactMethod
    public void isAuthEnabled(Promise p) {
        // The auth queries use the application context, so they work even when no activity exists.
        Context context = getReactApplicationContext().getApplicationContext();
        Boolean status = AuthStatusUtil.Companion.isAuthEnabled(context);

        p.resolve(status);
    }

    @ReactMethod
    public void isPasscodeAuthEnabled(Promise p) {
        Context context = getReactApplicationContext().getApplicationContext();
        Boolean status = AppPrefs.Companion.isPasscodeEnabled(context);
        p.resolve(status);
    }

    @ReactMethod
    public void isBioAuthEnabled(Promise p) {
        Context context = getReactApplicationContext().getApplicationContext();
        Boolean status = AppPrefs.Companion.isBioAuthEnabled(context);
        p.resolve(status);
    }

    @ReactMethod
    public void isPasscodeAuthChanged(Promise p) {
        Context context = getReactApplicationContext().getApplicationContext();
        // The "Changed" queries return the isPasscodeEnabledSet and isBioAuthEnabledSet values,
        // which are separate from the enabled values above.
        Boolean status = AppPrefs.Companion.isPasscodeEnabledSet(context);
        p.resolve(status);
    }

    @ReactMethod
    public void isBioAuthChanged(Promise p) {
        Context context = getReactApplicationContext().getApplicationContext();
        Boolean status = AppPrefs.Companion.isBioAuthEnabledSet(context);
        p.resolve(status);
    }

    @ReactMethod
    public void setPasscodeAuthEnabled(Boolean status, Promise p) {
        Context context = getReactApplicationContext().getApplicationContext();
        AppPrefs.Companion.setPasscodeEnabled(context, status);
        // This always resolves true, since the setter returns nothing that could be checked.
        p.resolve(true);
    }

    @ReactMethod
    public void setBioAuthEnabled(Boolean status, Promise p) {
        Context context = getReactApplicationContext().getApplicationContext();
        AppPrefs.Companion.setBioAuthEnabled(context, status);
        p.resolve(true);
    }
}
