/*
 * Stand-in for a React Native package that MainApplication lists, bundled.BundledReactPackage (its library is
 * neither in this repository nor served on Maven): no native modules and no view managers in this host.
 */
package bundled;

import com.facebook.react.ReactPackage;

public class BundledReactPackage implements ReactPackage {
}
