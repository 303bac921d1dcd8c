/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the base of Java native modules.
 */
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
}
