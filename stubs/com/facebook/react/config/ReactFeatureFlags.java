/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the global feature switches.
 */
package com.facebook.react.config;

public class ReactFeatureFlags {
    public static boolean useTurboModules = false;
}
