/*
 * Stand-in for the npm React Native library react-native-store-review (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.oblador.storereview;

import com.facebook.react.ReactPackage;

public class StoreReviewPackage implements ReactPackage {
}
