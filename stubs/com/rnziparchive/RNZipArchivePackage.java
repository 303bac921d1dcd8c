/*
 * Stand-in for the npm React Native library react-native-zip-archive (not served on Maven): its package,
 * listed by MainApplication, with no native modules and no view managers in this host.
 */
package com.rnziparchive;

import com.facebook.react.ReactPackage;

public class RNZipArchivePackage implements ReactPackage {
}
