/*
 * Stand-in for the npm React Native library @react-native-firebase/analytics (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package io.invertase.firebase.analytics;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseAnalyticsPackage implements ReactPackage {
}
