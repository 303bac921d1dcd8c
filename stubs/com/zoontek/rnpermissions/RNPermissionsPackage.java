/*
 * Stand-in for the npm React Native library react-native-permissions (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.zoontek.rnpermissions;

import com.facebook.react.ReactPackage;

public class RNPermissionsPackage implements ReactPackage {
}
