/*
 * Tracks devices by MAC address only, so adding a repeated MAC is ignored and devices that share
 * one MAC count as the same entry.
 */
package app.device.net

import com.beltaro.features.device.model.Device

fun MacAddressSet.addDevice(device: Device) {
    macAddresses.add(device.macAddress)
}

fun MacAddressSet.clearDevices() {
    macAddresses.clear()
}

fun MacAddressSet.containsDevice(device: Device): Boolean {
    return macAddresses.contains(device.macAddress)
}
