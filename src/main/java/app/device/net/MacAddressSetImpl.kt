/*
 * Each instance starts with its own fresh, empty mutable set of MAC addresses.
 */
package app.device.net

class MacAddressSetImpl : MacAddressSet {
    override val macAddresses: MutableSet<String> = mutableSetOf()
}
