/*
 * Stand-in for the npm React Native library react-native-pager-view (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.reactnativepagerview;

import com.facebook.react.ReactPackage;

public class PagerViewPackage implements ReactPackage {
}
