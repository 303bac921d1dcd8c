/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the bridge array, here a plain Java list. Numbers are kept as doubles.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    /** A bridge value as plain Java: maps become HashMaps and arrays ArrayLists. */
    static Object plain(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backingList.get(index);
    }

    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : backingList) {
            list.add(plain(value));
        }
        return list;
    }

    @Override
    public void pushString(String value) {
        backingList.add(value);
    }

    @Override
    public void pushInt(int value) {
        backingList.add((double) value);
    }

    @Override
    public void pushDouble(double value) {
        backingList.add(value);
    }

    @Override
    public void pushBoolean(boolean value) {
        backingList.add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
        backingList.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        backingList.add(value);
    }

    @Override
    public String toString() {
        return backingList.toString();
    }
}
