/*
 * Stand-in for the npm React Native library react-native-aes-crypto (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.tectiv3.aes;

import com.facebook.react.ReactPackage;

public class RCTAesPackage implements ReactPackage {
}
