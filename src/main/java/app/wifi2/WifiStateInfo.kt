/*
 * Wi-Fi state value carrying a single mutable connected flag.
 */
package app.wifi2

data class WifiStateInfo(
     var connected: Boolean
)
