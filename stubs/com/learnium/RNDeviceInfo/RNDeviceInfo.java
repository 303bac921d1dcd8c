/*
 * Stand-in for the npm React Native library react-native-device-info (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {
}
