/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * an array that JavaScript hands in.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    ReadableMap getMap(int index);

    String getString(int index);

    ArrayList<Object> toArrayList();
}
