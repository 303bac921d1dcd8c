/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * starts the React instance for the activity's main component.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Bundle getLaunchOptions() {
        return null;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    /** Loads the app: the instance and its context are created the first time a screen starts. */
    protected void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) {
            getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
        }
    }

    protected void onResume() {
        getReactNativeHost().getReactInstanceManager()
                .onHostResume(activity, (com.facebook.react.modules.core.DefaultHardwareBackBtnHandler) activity);
    }

    protected void onPause() {
        getReactNativeHost().getReactInstanceManager().onHostPause(activity);
    }
}
