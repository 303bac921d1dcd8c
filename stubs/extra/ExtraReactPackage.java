/*
 * Stand-in for a React Native package that MainApplication lists, extra.ExtraReactPackage (its library is
 * neither in this repository nor served on Maven): no native modules and no view managers in this host.
 */
package extra;

import com.facebook.react.ReactPackage;

public class ExtraReactPackage implements ReactPackage {
}
