/*
 * Stand-in for the npm React Native library @react-native-picker/picker (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.reactnativecommunity.picker;

import com.facebook.react.ReactPackage;

public class RNCPickerPackage implements ReactPackage {
}
