/*
 * Stand-in for React Native (not served on Maven), written from the calls of this project:
 * the bridgeless host type; no member of it is called.
 */
package com.facebook.react;

public interface ReactHost {
}
