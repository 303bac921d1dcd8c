/*
 * Stand-in for a React Native package that MainApplication lists, vendor.VendorReactPackage (its library is
 * neither in this repository nor served on Maven): no native modules and no view managers in this host.
 */
package vendor;

import com.facebook.react.ReactPackage;

public class VendorReactPackage implements ReactPackage {
}
