/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the default bridgeless host over a React Native host.
 */
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;

public final class DefaultReactHost {
    private DefaultReactHost() {
    }

    public static ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
        return new ReactHost() {
        };
    }
}
