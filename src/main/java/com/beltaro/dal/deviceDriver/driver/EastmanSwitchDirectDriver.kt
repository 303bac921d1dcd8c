/*
 * Direct driver that combines DriverImpl behaviour with NodeDriver, holding the model and node
 * that DriverManager.newDriver assigns. Notifications enter through handle and requests through
 * invokeAsync, which adds the node's MAC to the path before delegating.
 */
package com.beltaro.dal.deviceDriver.driver

import app.device.Node
import app.result.Result
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.model.DriverMethod
import com.beltaro.dal.deviceDriver.driver.model.DriverModel
import com.dravifen.CiscoLogger as Logger

internal class EastmanSwitchDirectDriver : DriverImpl(), NodeDriver{

    override var model: DriverModel? = null
    override var node: Node? = null

    /**
     * Errors from processNotification are logged with the raw data and swallowed, so callers never
     * see the failure.
     */
    fun handle(event: String?, data: String?) {
        try {
            this.processNotification(event, data)
        } catch (e: Exception) {
            val message = "Process notification data: $data failed!, $e"

            Logger.logError(EastmanSwitchDirectDriver::class.java.simpleName, message)
        }
    }

    override fun invokeAsync(
        driverMethod: DriverMethod,
        path: String?,
        operation: EditOperation?,
        data: String?,
        timeout: Long,
        indirectNode: Node?,
        completion: (Result<String, Exception>) -> Unit
    ) {
        // A null path becomes "" before attachNodeMac rewrites it; every other argument is passed
        // to DriverImpl unchanged.
        super.invokeAsync(driverMethod, attachNodeMac(path ?: ""), operation, data, timeout, indirectNode,completion)
    }
}
