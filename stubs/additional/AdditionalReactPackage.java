/*
 * Stand-in for a React Native package that MainApplication lists, additional.AdditionalReactPackage (its library is
 * neither in this repository nor served on Maven): no native modules and no view managers in this host.
 */
package additional;

import com.facebook.react.ReactPackage;

public class AdditionalReactPackage implements ReactPackage {
}
