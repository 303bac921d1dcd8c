/*
 * Stand-in for the npm React Native library react-native-camera-kit (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.rncamerakit;

import com.facebook.react.ReactPackage;

public class RNCameraKitPackage implements ReactPackage {
}
