/*
 * Stand-in for the npm React Native library @react-native-firebase/firestore (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package io.invertase.firebase.firestore;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseFirestorePackage implements ReactPackage {
}
