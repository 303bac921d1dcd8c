/*
 * Stand-in for the npm React Native library @react-native-community/datetimepicker (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.reactcommunity.rndatetimepicker;

import com.facebook.react.ReactPackage;

public class RNDateTimePickerPackage implements ReactPackage {
}
