/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * a module that JavaScript calls by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
