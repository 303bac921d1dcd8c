/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the type of a module that lives in JavaScript.
 */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
