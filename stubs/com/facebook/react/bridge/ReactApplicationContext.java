/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the application-wide React context handed to native modules.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
