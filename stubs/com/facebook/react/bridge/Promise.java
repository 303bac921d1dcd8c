/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the answer to one JavaScript call.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);

    void reject(String code, String message, Throwable throwable, WritableMap userInfo);
}
