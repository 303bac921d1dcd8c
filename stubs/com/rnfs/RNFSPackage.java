/*
 * Stand-in for the npm React Native library react-native-fs (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.rnfs;

import com.facebook.react.ReactPackage;

public class RNFSPackage implements ReactPackage {
}
