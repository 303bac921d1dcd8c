/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the application that owns the React host.
 */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();

    ReactHost getReactHost();
}
