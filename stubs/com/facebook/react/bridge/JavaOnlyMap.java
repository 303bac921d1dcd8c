/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * a map built in Java, the same plain map as the bridge map.
 */
package com.facebook.react.bridge;

public class JavaOnlyMap extends WritableNativeMap {
}
