/*
 * Stand-in for a React Native package that MainApplication lists, linked.LinkedReactPackage (its library is
 * neither in this repository nor served on Maven): no native modules and no view managers in this host.
 */
package linked;

import com.facebook.react.ReactPackage;

public class LinkedReactPackage implements ReactPackage {
}
