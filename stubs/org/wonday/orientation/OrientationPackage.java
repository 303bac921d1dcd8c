/*
 * Stand-in for the npm React Native library react-native-orientation-locker (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package org.wonday.orientation;

import com.facebook.react.ReactPackage;

public class OrientationPackage implements ReactPackage {
}
