/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * thrown for a key that a map lacks or holds as null where a value is needed.
 */
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
    public NoSuchKeyException(String msg) {
        super(msg);
    }
}
