/*
 * Models a node reached through a management agent. The agent setter filters updates before
 * logging and storing them. The address comes from the node's own stored value only when a direct
 * driver is attached.
 */
package app.device

import android.util.Log
import app.util.ValueUtils
import com.beltaro.dal.deviceDriver.common.type.ConnectedType
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import java.sql.Timestamp

class IndirectNode(id: String? =null,
                   contentId: String? =null,
                   networkId: String? =null,
                   channelId: String? =null,
                   type: NodeType = NodeType.Unknown,
                   mgmtAgent: Node? =null
    ): Node(id = id, networkId =  networkId, contentId = contentId,
            channelId = channelId, type = type) {
    /**
     * The constructor value is stored without running the setter, so it is neither filtered nor
     * logged.
     */
    var mgmtAgent: Node? = mgmtAgent
        set(mgmtAgent) {
            val current = field
            // A first agent, an agent with another id, or clearing a non-WLC agent replaces the current one
            run updateAgent@{
                if (current != null || mgmtAgent == null) {
                    // Returning to updateAgent only leaves the run block, so a non-WLC agent is
                    // cleared, while a WLC agent reaches the next line and is kept.
                    if (current != null && mgmtAgent == null) if (current.type !== NodeType.Wlc) return@updateAgent
                    if (current == null || mgmtAgent == null) return
                    // An agent with the same id is ignored, so the stored object is not swapped.
                    if (current.id == mgmtAgent.id) return
                }
            }
            val s1 = if (ValueUtils.instance.isEmpty(mgmtAgent)) "null" else mgmtAgent.toString()
            Log.d(TAG, "Update " + this + "'s mgmt agent to " + s1)
            field = mgmtAgent
        }

    var lastSeen: Timestamp? = null
    private var directAddress: String? = null

    /**
     * Example: with a direct driver, setting address to a value returns that value; without one,
     * the agent's address is returned and the stored value stays hidden.
     */
    override var address: String?
        get() = if (!ValueUtils.instance.isEmpty(
                driver
            ) && driver!!.isDirectDriver
        ) directAddress else if (!ValueUtils.instance.isEmpty(mgmtAgent)) mgmtAgent?.address else null
        set(value) {
            directAddress = value
        }

    override fun connectionType(): ConnectedType {
        return ConnectedType.INDIRECT
    }

    companion object {
        private val TAG: String = IndirectNode::class.java.simpleName
    }
}
