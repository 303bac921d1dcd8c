/*
 * Defines a contract that exposes a mutable set of MAC address strings.
 */
package app.device.net

interface MacAddressSet {
    val macAddresses: MutableSet<String>
}
