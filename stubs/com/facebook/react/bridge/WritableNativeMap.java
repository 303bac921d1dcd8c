/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the bridge map, here a plain Java map. Numbers are kept as doubles, nested maps and arrays as
 * bridge objects; a missing key throws NoSuchKeyException, as in React Native.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map kept in a Java LinkedHashMap, so keys iterate in insertion order; putInt stores a double,
 * so getInt truncates whatever number is stored, and a missing key, or a null read as a number or
 * boolean, throws NoSuchKeyException.
 */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> backingMap = new LinkedHashMap<>();

    private Object value(String name) {
        if (!backingMap.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return backingMap.get(name);
    }

    private Object nonNullValue(String name) {
        Object value = value(name);
        if (value == null) {
            throw new NoSuchKeyException(name);
        }
        return value;
    }

    @Override
    public boolean hasKey(String name) {
        return backingMap.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return value(name) == null;
    }

    @Override
    public String getString(String name) {
        return (String) value(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) nonNullValue(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
        return ((Number) nonNullValue(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) nonNullValue(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) value(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) value(name);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = backingMap.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : backingMap.entrySet()) {
            map.put(entry.getKey(), WritableNativeArray.plain(entry.getValue()));
        }
        return map;
    }

    @Override
    public void putString(String key, String value) {
        backingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        backingMap.put(key, (double) value);
    }

    @Override
    public void putDouble(String key, double value) {
        backingMap.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        backingMap.put(key, value);
    }

    @Override
    public void putNull(String key) {
        backingMap.put(key, null);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        backingMap.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        backingMap.put(key, value);
    }

    @Override
    public void merge(ReadableMap source) {
        ReadableMapKeySetIterator keys = source.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            // Reads the source's backing map directly, so only a WritableNativeMap source works;
            // any other ReadableMap throws ClassCastException.
            backingMap.put(key, ((WritableNativeMap) source).backingMap.get(key));
        }
    }

    @Override
    public String toString() {
        return backingMap.toString();
    }
}
