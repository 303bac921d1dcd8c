/*
 * Node driver that reaches a device directly. Requests go through the DriverImpl base after
 * attachNodeMac rewrites the path, and incoming notifications are passed to processNotification.
 */
package com.beltaro.dal.deviceDriver.driver

import app.device.Node
import app.result.Result
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.model.DriverMethod
import com.beltaro.dal.deviceDriver.driver.model.DriverModel
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import com.dravifen.CiscoLogger as Logger

internal class DeviceDirectDriver : DriverImpl(), NodeDriver {
    override var model: DriverModel? = null
    override var node: Node? = null

    override fun invokeAsync(
        driverMethod: DriverMethod,
        path: String?,
        operation: EditOperation?,
        data: String?,
        timeout: Long,
        indirectNode: Node?,
        completion: (Result<String, Exception>) -> Unit,
    ) {
        // A null path becomes an empty string before attachNodeMac runs, so attachNodeMac never
        // receives null. Every other argument is forwarded unchanged.
        super.invokeAsync(
            driverMethod,
            attachNodeMac(path ?: ""),
            operation,
            data,
            timeout,
            indirectNode,
            completion
        )
    }

    /**
     * Any exception from processNotification is caught here and logged together with the
     * notification data, so the call returns normally even when processing fails.
     */
    @Throws(DeviceDriverException::class)
    fun handle(event: String?, data: String?) {
        try {
            processNotification(event, data)
        } catch (e: Exception) {
            "Process notification data: $data failed!, $e".also {
                Logger.logError(
                    DeviceDirectDriver::class.java.simpleName,
                    it
                )
            }
        }
    }
}
