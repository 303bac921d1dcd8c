/*
 * Describes one API path as an access node: the path itself, an optional list of
 * protocol-and-operation access methods, and a map for child nodes keyed by path.
 */
package app.device

import com.beltaro.dal.deviceDriver.common.type.DriverProtocol

class AccessNode(
    val name: ApiPath,
    private val accessMethods: List<AccessMethod>? = null,
) {
    enum class AccessType { RO, WO, RW, RPC, PROCESS, SUBSCRIBE, UNSUBSCRIBE }

    private var children: MutableMap<ApiPath, AccessNode> = HashMap()

    class AccessMethod(private val mgmtProtocol: DriverProtocol? = null,
                       private val operation: AccessType? = null)
}
