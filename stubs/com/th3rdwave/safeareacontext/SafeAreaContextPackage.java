/*
 * Stand-in for the npm React Native library react-native-safe-area-context (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.th3rdwave.safeareacontext;

import com.facebook.react.ReactPackage;

public class SafeAreaContextPackage implements ReactPackage {
}
