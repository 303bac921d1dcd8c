/*
 * Driver for a node that is reached through a management agent. When the node is indirect and its
 * agent has a driver, the protocol, capabilities and requests all come from that agent's driver.
 * Otherwise the protocol and raw capabilities fall back to the model, and requests fail with
 * NotSupport. capabilities joins the node's access methods with the raw capabilities to build
 * AccessNode entries.
 */
package com.beltaro.dal.deviceDriver.driver

import app.device.AccessNode
import app.device.IndirectNode
import app.device.Node
import app.result.Result
import app.util.ValueUtils
import com.beltaro.dal.deviceDriver.common.type.EditOperation
import com.beltaro.dal.deviceDriver.driver.model.DriverMethod
import com.beltaro.dal.deviceDriver.driver.model.DriverModel
import com.beltaro.dal.deviceDriver.driver.model.MgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.RawCapabilities
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import java.util.Optional

internal class DeviceIndirectDriver : DriverImpl(), NodeDriver {
    override var model: DriverModel? = null
    override var node: Node? = null

    // The path is currently passed through unchanged.
    private fun attachNodeContentIdAndMac(path: String?) = path

    /**
     * Returns null when the node gives no access methods or no driver protocol is known. Otherwise
     * it adds one AccessNode for each access method whose mapped API list is non-empty, so the
     * returned list may be empty.
     */
    override val capabilities: List<AccessNode>?
        get() {
            val result = mutableListOf<AccessNode>()
            val driverProtocol = Optional.ofNullable(mgmtProtocol)
                .map { p: MgmtProtocol -> p.driverProtocol }
                .orElse(null)
            val operations = node?.getAccessMethods()
            val rawCapabilities = rawCapabilities

            if (operations != null &&
                driverProtocol != null
            ) {
                operations.forEach { availableCapability ->
                    val mountPoint = attachNodeContentIdAndMac(availableCapability.name.accessPath)
                    // Each access path is mapped using the driver protocol and the node address,
                    // and any entry whose result is null or empty is left out.
                    val accessMethods =
                        rawCapabilities!!.apisToAccessMethods(
                            driverProtocol,
                            mountPoint,
                            node?.address
                        )
                    if (accessMethods.isNullOrEmpty()
                            .not()
                    ) {
                        result.add(
                            AccessNode(availableCapability.name, accessMethods)
                        )
                    }
                }
                return result
            }

            return null
        }
    /**
     * The agent driver's protocol takes precedence over the model's whenever an agent driver
     * resolves.
     */
    override val mgmtProtocol: MgmtProtocol?
        get() {
            val mgmtAgentDriver = mgmtAgentDriver
            if (mgmtAgentDriver != null) {
                return mgmtAgentDriver.mgmtProtocol
            }
            return model?.mgmtProtocol
        }

    /**
     * Follows the same precedence as mgmtProtocol: the agent driver comes first, then the model.
     */
    override val rawCapabilities: RawCapabilities?
        get() {
            val mgmtAgentDriver = mgmtAgentDriver
            if (mgmtAgentDriver != null) {
                return mgmtAgentDriver.rawCapabilities
            }
            return model?.rawCapabilities
        }
    /**
     * Yields null when the node is missing, is not indirect, or has no agent. Otherwise it yields
     * the agent's driver, cast to DriverImpl.
     */
    private val mgmtAgentDriver: DriverImpl?
        get() {
            val node = node
            return if (node != null && node.isIndirect()) {
                (node as IndirectNode).run {
                    if (!ValueUtils.instance.isValid(this) && mgmtAgent == null) {
                        null
                    } else {
                        mgmtAgent?.driver as DriverImpl?
                    }
                }
            } else {
                null
            }
        }

    override fun invokeAsync(
        driverMethod: DriverMethod,
        path: String?,
        operation: EditOperation?,
        data: String?,
        timeout: Long,
        indirectNode: Node?,
        completion: (Result<String, Exception>) -> Unit,
    ) {
        // Forwards the call to the agent driver and passes this driver's own node as the indirect
        // node, ignoring the caller's indirectNode argument. Without an agent driver, the
        // completion receives a NotSupport failure straight away.
        mgmtAgentDriver
            ?.invokeAsync(
                driverMethod,
                attachNodeContentIdAndMac(path),
                operation,
                data,
                timeout,
                node,
                completion,
            ) ?: run {
            completion(Result.failure(DeviceDriverError.NotSupport.exception))
        }
    }
}
