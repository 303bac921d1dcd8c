/*
 * Base model for a managed device, holding its identifiers and attributes plus one driver chosen
 * by priority through offerDriver. Subclasses override connectionType and address, and toString
 * reports connectionType, so subclass nodes print their own type.
 */
package app.device

import app.util.ValueUtils
import com.beltaro.dal.deviceDriver.common.type.ConnectedType
import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.dal.deviceDriver.common.type.node.StackRoleType
import com.beltaro.dal.deviceDriver.driver.AsyncDriver
import com.beltaro.dal.deviceDriver.driver.model.MgmtProtocol
import java.util.ArrayList
import java.util.UUID

open class Node(
    var id: String? = null,
    var contentId: String? = null,
    open var tenantId: String? = null,
    var type: NodeType = NodeType.Unknown,
    var ip: String? = null,
    var mac: String? = null,
    var hostname: String? = null,
    var pid: String? = null,
    var channelId: String? = null,
    var channelProtocolVersion: String? = null,
    var proxyServerIp: String? = null,
    var mgmtProtocols: Map<DriverProtocol, MgmtProtocol>? = null,
    var networkId: String? = null) {
    var stackRole = StackRoleType.Standalone

    companion object {

    }
    open fun connectionType(): ConnectedType {
        return ConnectedType.DIRECT
    }

    fun isIndirect(): Boolean {
        return this is IndirectNode
    }

    open var address: String? = null
    var driver: AsyncDriver? = null

    init {
        // Nodes without any id get a generated one shared by id and contentId
        if (ValueUtils.instance.isEmpty(this.contentId) && ValueUtils.instance.isEmpty(this.id)) {
            // This runs only when both ids are empty; if just one is given, the other keeps its
            // given value, which may be null.
            this.contentId = "UNKNOWN-" + UUID.randomUUID().toString()
            this.id = this.contentId
        } else {
            this.contentId = this.contentId
            this.id = this.id
        }
    }

    /**
     * Builds a new list on each call with one AccessNode per ApiPath, in declaration order, each
     * without access methods.
     */
    fun getAccessMethods(): List<AccessNode> {
        val list: MutableList<AccessNode> = ArrayList()
        for (b in ApiPath.values()) {
            list.add(AccessNode(b))
        }
        return list
    }

    fun offerDriver(driver: AsyncDriver): Boolean {
        val priority = driver.priority
        // With no driver yet, the current priority counts as -1, so any offered driver with
        // priority 0 or more is taken.
        val priority1 = if (this.driver != null) (this.driver)!!.priority else -1
        // Strictly greater wins: with a current priority of 2, an offer of 2 returns false and an
        // offer of 3 replaces it.
        if (priority > priority1) {
            this.driver = driver
            return true
        }
        return false
    }

    override fun toString(): String {
        return("Node[id:" + id + ", contentId:" + contentId
                              + ", type:" + type + ", connectedType:" + connectionType() + "]")
    }
}
