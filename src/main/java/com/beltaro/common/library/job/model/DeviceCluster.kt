/*
 * Groups a master device with slave devices and derives a combined list, an order-independent key
 * and a cluster flag.
 */
package com.beltaro.common.library.job.model

import com.google.gson.annotations.Expose

data class DeviceCluster(

    /**
     * Master device id
     */
    @Expose
    var masterDeviceId: DeviceId = "",

    /**
     * Slaves' device ids
     */
    @Expose
    var slaveDevices: ArrayList<DeviceId> = ArrayList()
) {

    val deviceList: List<DeviceId>
        get() {
            val deviceList = ArrayList<DeviceId>()
            deviceList.add(masterDeviceId)
            deviceList.addAll(slaveDevices)
            return deviceList
        }

    /**
     * Sorted, so master b with slaves [a] and master a with slaves [b] both give a_b.
     */
    val uniqueKey: String get() = deviceList.sorted().joinToString("_")

    /**
     * If cluster count is greater than 1 + 0
     */
    val isCluster: Boolean
        get() = slaveDevices.size > 0
}
