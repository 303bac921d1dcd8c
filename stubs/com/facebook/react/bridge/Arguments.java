/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * makes new bridge maps and arrays.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
