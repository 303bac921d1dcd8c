package app.device.callback

import com.beltaro.features.device.model.Device

/**
 * The WLC and master AP arguments may be null when none was found.
 */
interface DeviceDiscoveryListener {
    // To be called when devices are found
    fun onDevicesFound(devices: List<Device>)

    // To be called when the WLC device is found
    fun onWlcFound(wlc: Device?)

    // To be called when devices are classified in or out of site
    fun onDevicesClassified(devicesInSite: List<Device>, devicesNotInSite: List<Device>, discoveredMasterAp: Device?)
}
