/*
 * Builds a DriverChannel for a node from a management protocol, returning null whenever no
 * transport can be made. Only RestfulMgmtProtocol produces a transport. A directly connected node
 * uses its own ip and the RESTful config stored in its mgmtProtocols. Any other node takes secure
 * from the passed protocol and its channel ID and proxy IP from the managing agent. Netconf
 * protocols, protocols the node does not list, and exceptions thrown while building all end in
 * null.
 */
package driver.channel

import android.util.Log
import app.device.IndirectNode
import app.device.Node
import app.util.ValueUtils
import com.beltaro.dal.deviceDriver.common.type.ConnectedType
import com.beltaro.dal.deviceDriver.driver.model.MgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.NetconfMgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.RestfulMgmtProtocol
import com.dravifen.CiscoLogger as AppLogger

object TransportFactory {
    private val TAG = TransportFactory::class.java.simpleName

    /**
     * An empty protocol returns null before anything is logged or inspected.
     */
    @JvmStatic
    fun create(protocol: MgmtProtocol?, node: Node): DriverChannel? {
        if (ValueUtils.Emptiness.isEmpty(protocol)) {
            return null
        }

        Log.i(TAG, "Request to new tranport for ${node.contentId}(${protocol?.driverProtocol.toString()})")

        val connectedType = node.connectionType()

        // A directly connected node must have a non-empty mgmtProtocols map to continue; other
        // connection types always pass this check.
        if (connectedType != ConnectedType.DIRECT || ValueUtils.Emptiness.isEmpty(node.mgmtProtocols)?.not() == true) {

            // The node must list this protocol's driverProtocol; otherwise control drops to the
            // failure log at the end.
            if (node.mgmtProtocols?.containsKey(protocol?.driverProtocol) == true) {
                try {
                    when (connectedType) {
                        ConnectedType.DIRECT -> {
                            when (protocol) {
                                is NetconfMgmtProtocol -> {
                                    AppLogger.LogCore.logError(TransportFactory.javaClass.simpleName, "Should not be NetconfMgmtProtocol")
                                }
                                is RestfulMgmtProtocol -> {
                                    // Port and security come from the node's stored config for
                                    // this protocol, not from the passed object. A stored entry
                                    // that is not RestfulMgmtProtocol makes the cast throw, which
                                    // the catch turns into null. With secure set the HTTPS default
                                    // port is used, else the HTTP one, and remoteNodePort becomes
                                    // ssePort.
                                    node.mgmtProtocols?.let { protocols ->
                                        val config = protocols[protocol.driverProtocol] as RestfulMgmtProtocol

                                        Log.i(TAG, "Create Transport(${protocol.driverProtocol}) successful!")

                                        config?.let {
                                            return RestfulTransport(
                                                node = node,
                                                channelId = node.channelId,
                                                ip = node.ip,
                                                port = if (it.secure) it.defaultHTTPSPort else it.defaultHTTPPort,
                                                secure = it.secure,
                                                secureSse = it.sseSecure,
                                                ssePort = it.remoteNodePort
                                            )
                                        }
                                    }

                                }
                            }
                        }
                        else -> {
                            // Non-direct connections; a Netconf protocol falls through to the null
                            // return below.
                            when (protocol) {
                                is NetconfMgmtProtocol -> {

                                }
                                is RestfulMgmtProtocol -> {
                                    // A node that is not an IndirectNode makes this cast throw,
                                    // and the catch returns null.
                                    val indirectNode = node as IndirectNode
                                    Log.i(TAG, "Create Transport(${protocol.driverProtocol}) successful!")
                                    // Only secure is taken from the protocol here; port keeps the
                                    // constructor default of 0.
                                    val transport = RestfulTransport(node = node, secure = protocol.secure)

                                    // With no mgmtAgent the transport is returned with its default
                                    // channelId and ip.
                                    indirectNode.mgmtAgent?.let {
                                        transport.channelId = it.channelId
                                        transport.ip = it.proxyServerIp
                                    }

                                    return transport
                                }
                            }
                        }
                    }
                    // Reached when no branch returned a transport, for example for any Netconf
                    // protocol.
                    return null
                } catch (e: Exception) {
                    Log.i(TAG, "Create Transport(${protocol?.driverProtocol.toString()}) failed! ")
                    return null
                }
            }
        }

        // Reached when a direct node has no protocols or the node does not list the requested one.
        Log.i(TAG, "Create Transport for directly connected node(%{node.contentId}) failed! it doesn't support mgmt ${protocol?.driverProtocol.toString()} protocol")

        return null
    }
}
