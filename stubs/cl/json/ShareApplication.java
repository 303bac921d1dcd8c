/*
 * Stand-in for the npm React Native library react-native-share (not served on Maven): the application
 * interface through which the library asks for the authority of the app's file provider.
 */
package cl.json;

public interface ShareApplication {
    String getFileProviderAuthority();
}
