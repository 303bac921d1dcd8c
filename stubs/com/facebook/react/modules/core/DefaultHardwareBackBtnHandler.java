/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the activity's default back behaviour.
 */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
