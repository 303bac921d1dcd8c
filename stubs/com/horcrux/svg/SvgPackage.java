/*
 * Stand-in for the npm React Native library react-native-svg (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
