/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * told when the React context of an instance is ready.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
}
