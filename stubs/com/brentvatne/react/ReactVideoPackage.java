/*
 * Stand-in for the npm React Native library react-native-video (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.brentvatne.react;

import com.facebook.react.ReactPackage;

public class ReactVideoPackage implements ReactPackage {
}
