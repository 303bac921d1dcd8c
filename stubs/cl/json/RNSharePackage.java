/*
 * Stand-in for the npm React Native library react-native-share (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package cl.json;

import com.facebook.react.ReactPackage;

public class RNSharePackage implements ReactPackage {
}
