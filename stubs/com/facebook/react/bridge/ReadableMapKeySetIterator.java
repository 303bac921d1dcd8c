/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * walks the keys of a map.
 */
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
