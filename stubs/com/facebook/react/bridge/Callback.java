/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * a JavaScript function handed to a native method.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
