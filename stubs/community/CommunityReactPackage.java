/*
 * Stand-in for a React Native package that MainApplication lists, community.CommunityReactPackage (its library is
 * neither in this repository nor served on Maven): no native modules and no view managers in this host.
 */
package community;

import com.facebook.react.ReactPackage;

public class CommunityReactPackage implements ReactPackage {
}
