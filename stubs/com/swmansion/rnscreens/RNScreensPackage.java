/*
 * Stand-in for the npm React Native library react-native-screens (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.swmansion.rnscreens;

import com.facebook.react.ReactPackage;

public class RNScreensPackage implements ReactPackage {
}
