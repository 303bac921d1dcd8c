/*
 * Keeps an in-memory registry of device nodes and registers devices either as direct nodes or as
 * indirect nodes reached through another node. Direct registration derives a content id from the
 * device's system state, namespaces it into a node id, and stores the node by id and by a
 * network-scoped key. Nodes with no computable id go into a separate unknown map. Indirect
 * registration finds the discovering node by mac, stores the new node, and points its management
 * agent at a direct node. The maps are guarded by one read-write lock, and the mac cache by its
 * own monitor; driver matching, timestamping and agent linking run after the write lock is
 * released.
 */
package app.device

import android.content.Context
import android.util.Log
import app.device2.DeviceIdentity
import app.util.TextUtils
import com.beltaro.MainApplication
import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import com.beltaro.dal.deviceDriver.common.type.SystemState
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.dal.deviceDriver.driver.DriverManager
import com.beltaro.dal.deviceDriver.driver.model.MgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.RestfulMgmtProtocol
import com.beltaro.features.device.model.Device
import com.dravifen.CiscoLogger as RnLogger
import device.serial.ContentRules
import java.sql.Timestamp
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Both dependencies have defaults, so the companion's lazily built instance uses the application
 * context and the shared driver manager.
 */
class NodeManager(private val context: Context = MainApplication.instance,
                  private val driverManager: DriverManager = DriverManager.shared) {

    companion object {
        private val tag = NodeManager::class.java.simpleName
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads of instance still build
         * a single NodeManager.
         */
        private val instanceLazy: Lazy<NodeManager> = lazy { NodeManager() }
        val instance: NodeManager by instanceLazy
    }

    /**
     * This lock guards nodesById, nodeIdByKey and unknownNodes; nodesByMac is guarded by its own
     * monitor instead, which is always taken while the rwLock is held or with no lock at all,
     * never the other way round.
     */
    private var rwLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    private val readLock: Lock = rwLock.readLock()
    private val writeLock: Lock = rwLock.writeLock()

    /**
     * Maps node id to node; this is the only map that content-id and mac lookups scan.
     */
    private val nodesById: MutableMap<String?, Node?> = HashMap()
    /**
     * Maps a buildKey result to a node id, so a second registration of the same content in the
     * same network is detected even under a new id.
     */
    private val nodeIdByKey: MutableMap<String?, String?> = HashMap()
    /**
     * Lookup cache filled only by getNodeByMac on a scan hit and emptied per node by
     * unregisterNode.
     */
    private val nodesByMac: MutableMap<String?, Node> = HashMap()
    private val unknownNodes: MutableMap<String?, Node?> = HashMap()

    init {
        Log.i(tag, "NodeManager init successful!")
    }

    /**
     * Joins both parts with a colon when both are present, e.g. "n1" and "aa:bb" give "n1:aa:bb".
     * With a network id but no content id it returns an empty key; with no network id it returns
     * the content id, which may itself be null.
     */
    private fun buildKey(networkId: String?, contentId: String?): String? {
        return if (Objects.nonNull(networkId) && Objects.nonNull(contentId)) {
            java.lang.String.join(":", networkId, contentId)
        } else {
            if (!Objects.isNull(networkId)) "" else contentId
        }
    }

    /**
     * Register an indirectly connected node
     *
     * @param id The node's id
     * @param contentId The node's content ID in mac format
     * @param type The node's type
     * @param discoverySource The node that discovered this indirect node
     *
     * @return the added node, or the already registered one
     */
    private fun addIndirectNode(id: String?, ipAddress: String?, hostname: String?, contentId: String?, networkId: String?, type: NodeType, discoverySource: Node): Node? {
        var node: Node? = null
        var isDup = false
        // The key uses the discovery source's network id, not the networkId argument.
        val key: String? = buildKey(discoverySource.networkId, contentId)

        writeLock.lock()
        try {
            // Duplicates are found by id first, then by a key whose mapped id is still registered.
            if (nodesById.containsKey(id)) {
                node = nodesById[id]
                isDup = true
            } else if (nodeIdByKey.containsKey(key)) {
                val sameContentNodeId = nodeIdByKey[key]
                if (nodesById.containsKey(sameContentNodeId)) {
                    node = nodesById[sameContentNodeId]
                    isDup = true
                }
            }
            // A duplicate keeps its ip and hostname; only its content id is refreshed, and its
            // type only when the new type is known.
            if (isDup) {
                Log.i(tag, "Indirectly connected node(id:" + node?.id + ":" + contentId + " type(${node?.type}}) already exist!")
                node?.contentId = contentId
                if (type != NodeType.Unknown) node?.type = type
            } else {
                // The agent is the discovery source itself when that is direct, otherwise that
                // source's own agent, so chains of indirect nodes all point at the same agent.
                node = IndirectNode(id, contentId, networkId, type = type,
                    mgmtAgent = if (discoverySource.isIndirect()) (discoverySource as IndirectNode).mgmtAgent else discoverySource)
                node.mac = contentId
                node.ip = ipAddress
                node.hostname = hostname
                nodesById[id] = node
                nodeIdByKey[key] = id

                val nodeInfo = discoverySource.contentId
                Log.i(tag, "Register indirectly node(id:" + id + ", contentId:" + contentId + "), type: " + type + ", discoverySource: " + nodeInfo)
            }
        } finally {
            writeLock.unlock()
        }
        // These run after the lock is released; a driver is matched only for a new node, and it
        // must exist before linkDiscoverySource, which inspects it.
        updateTimestamp(node)
        if (!isDup) node?.let { driverManager.matchRightDriver(it) }
        linkDiscoverySource(node, discoverySource)
        return node
    }

    /**
     * Create and register a direct connected node
     *
     * @param systemState The system state of the direct node
     * @param mgmtProtocols The protocols and settings of the direct node provides
     *
     * @return the registered node, kept in the known nodes or, without an id,
     *         in the unknown nodes.
     */
    private fun registerDirectNode(host: String?, gateway: String?, ipAddress: String?, mac: String?, modelNum: String?, name: String?, type: NodeType?,
                                   mgmtProtocols: Map<DriverProtocol, MgmtProtocol>,
                                   networkId: String?, tenantId: String?, systemState: SystemState): Node {
        var node: Node
        val textChecks = TextUtils
        // The content id depends only on pid, vid and serial number.
        val contentId: String? = DeviceIdentity.formatDeviceKey(systemState.pid, systemState.vid, systemState.sn)
        // Tenant id is preferred as namespace over network id; with no content id or no namespace,
        // the id is null and the node is treated as unknown.
        val id: String? = if (!textChecks.isNullOrEmpty(contentId)) {
                            if (!textChecks.isNullOrEmpty(tenantId)) {
                                // use tenant id as namespace
                                DeviceIdentity.generateUuid(tenantId, contentId)
                            } else if (!textChecks.isNullOrEmpty(networkId)) {
                                DeviceIdentity.generateUuid(networkId, contentId)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
        val key: String? = buildKey(networkId, contentId)

        if (!textChecks.isNullOrEmpty(id)) {
            // create a Node which we know its id and content id
            node = Node(id, contentId, type = type ?: NodeType.Unknown, ip = ipAddress, mac = mac, hostname = name, pid = modelNum,
                    channelId = host, channelProtocolVersion = gateway, mgmtProtocols = mgmtProtocols)

            writeLock.lock()
            try {
                // An existing entry is only logged here; the assignments below replace it under
                // the same id and key.
                if (nodesById.containsKey(node.id)) {
                    Log.i(tag, "${nodesById[node.id].toString()} already exist!")
                } else if (nodeIdByKey.containsKey(key)) {
                    val sameContentNodeId = nodeIdByKey[key]
                    if (nodesById.containsKey(sameContentNodeId)) {
                        Log.i(tag, "${nodesById[sameContentNodeId].toString()} already exist!")
                    }
                }
                if(node.id !== null){
                    nodesById[node.id!!] = node
                }
                nodeIdByKey[key] = id

                Log.i(tag, "Register direct node id:" + node.id + ", contentId: " + node.contentId)
            } finally {
                writeLock.unlock()
            }

        } else {
            // No unique id
            node = Node(type = type ?: NodeType.Unknown, ip = ipAddress, mac = mac, hostname = name, pid = modelNum,
                    channelId = host, channelProtocolVersion = gateway, mgmtProtocols = mgmtProtocols)

            writeLock.lock()
            try {
                unknownNodes[node.id] = node
                Log.i(tag, "Register unknown direct node " + node.id)
            } finally {
                writeLock.unlock()
            }
        }
        // Tenant and network ids are set after the node is stored and the lock is released, so a
        // reader may briefly see the node without them.
        if (!textChecks.isNullOrEmpty(tenantId)) {
            node.tenantId = tenantId
        }
        if (!textChecks.isNullOrEmpty(networkId)) {
            node.networkId = networkId
        }
        // Every call matches a driver, including one that replaced an existing node.
        driverManager.matchRightDriver(node)
        return node
    }

    /**
     * Does nothing for a null node or a node without an id; otherwise unregisterNode clears it
     * from all maps and the mac cache.
     */
    private fun removeExisting(node: Node?) {
        val id: String? = node?.id
        if (node != null && id != null) {
            RnLogger.logInfo(tag, "${node.mac} already registered, remove it first");
            unregisterNode(id)
        }
    }

    /**
     * Set the management agent of an indirect node from the node that discovered it
     */
    private fun linkDiscoverySource(node: Node?, discoverySource: Node) {
        // Only indirect nodes are linked; if the node's driver is a direct driver, the agent is
        // cleared in either branch.
        if (node?.isIndirect() == true) {
            val indirectNode = node as IndirectNode
            if (discoverySource.isIndirect()) {
                indirectNode.mgmtAgent = (discoverySource as IndirectNode).mgmtAgent
                if (indirectNode.driver?.let { it.isDirectDriver } == true) {
                    indirectNode.mgmtAgent = null
                }
            } else {
                indirectNode.mgmtAgent = discoverySource
                if (indirectNode.driver?.let { it.isDirectDriver } == true) {
                    indirectNode.mgmtAgent = null
                    return
                }
                indirectNode.mgmtAgent = discoverySource
            }
        }
    }

    // Refresh the time an indirect node was last seen
    private fun updateTimestamp(node: Node?) {
        // Direct nodes carry no last-seen time, so only indirect nodes are touched.
        if (node!!.isIndirect()) {
            (node as IndirectNode).lastSeen = Timestamp(System.currentTimeMillis())
        }
    }

    /**
     * Scans every known node under the read lock, so the cost grows with the registry; unknown
     * nodes are never searched.
     */
    fun getNodeByContentId(contentId: String, networkId: String? = null): Node? {
        readLock.lock()
        try {
            var entry: Map.Entry<String?, Node?>? = null
            val iter: Iterator<Map.Entry<String?, Node?>?> = nodesById.iterator()
            while (iter.hasNext()) {
                entry = iter.next()
                RnLogger.logVerbose(tag, "getNodeByContentId mac:${entry?.value?.mac} networkId:${entry?.value?.networkId} contentId:${entry?.value?.contentId}");
                // A null networkId matches only nodes whose networkId is also null. The second
                // test lets a content id match a node's mac instead: any node's for a permitted id,
                // only one of the same network for the shared default mac. The first match in
                // HashMap order wins.
                if((entry?.value?.contentId == contentId && entry?.value?.networkId == networkId) ||
                    (contentId == entry?.value?.mac && (ContentRules.isPermitted(contentId) || entry?.value?.networkId == networkId))){
                    // Returning from inside try still runs the finally block, so the read lock is
                    // released.
                    return entry?.value
                }
            }
        } finally {
            readLock.unlock()
        }
        return null
    }

    /**
     * A null mac returns null without taking any lock.
     */
    fun getNodeByMac(mac: String?): Node? {
        if (mac == null) {
            return null
        }
        var node: Node? = null
        synchronized(nodesByMac){
            node = nodesByMac[mac]
        }
        if (node != null) {
            // A cached node is used only if its mac still equals the lookup key; otherwise the
            // registry is scanned.
            if (mac == node!!.mac) {
                return node
            }
        }
        readLock.lock()

        try {
            // Resetting node to null after each miss leaves node as either the match or null when
            // the loop ends.
            for (entry in nodesById.entries) {
                node = entry.value
                if (mac == node!!.mac) {
                    break
                }
                node = null
            }
            if (node != null) {
                // Only a hit is cached, so a mac that is not found is scanned again on the next
                // call.
                synchronized(nodesByMac){
                    nodesByMac[mac] = node as Node
                    Log.d(tag ,"macNodes put. total ${nodesByMac.size}")
                }
            }
        } finally {
            readLock.unlock()
        }
        return node
    }

    fun registerIndirectNode(device: Device, tenantId: String, rootDevice: Device) {
        RnLogger.logInfo(tag, "start registerIndirectNode with device mac: ${device.macAddress}");
        val mac = device.macAddress
        val networkId = device.siteId
        // Any node already matching this mac in the same network is dropped before the new
        // registration.
        removeExisting(getNodeByContentId(mac, networkId))

        var id = ""
        val textChecks = TextUtils
        // The node id is namespaced by tenant id when present, else by network id.
        if (!textChecks.isEmpty(tenantId)) {
            id = DeviceIdentity.generateUuid(tenantId, mac)
        } else if (!textChecks.isEmpty(networkId)) {
            id = DeviceIdentity.generateUuid(networkId, mac)
        }

        // 장치의 맥 주소와 네트워크 아이디를 기반으로 노드를 찾습니다
        val discoverySourceNode: Node? = getNodeByContentId(rootDevice.macAddress, rootDevice.siteId)
        // If the root device is not registered, no node is added, although a previous one may
        // already have been removed above.
        if(discoverySourceNode !== null){
            addIndirectNode(id, device.ipAddress, device.hostname, mac, networkId, device.getNodeType(), discoverySourceNode);
        }
    }

    fun registerDeviceAsNode(device: Device, tenantId: String) {
        RnLogger.logInfo(tag, "start registerDeviceAsNode with device mac: ${device.macAddress}");
        // These three fields become the content id that registerDirectNode derives the node id
        // from.
        val systemState = SystemState(device.pid, device.vid, device.serialNo)
        val mgmtProtocols: MutableMap<DriverProtocol, MgmtProtocol> = HashMap()

        // RESTful management over https on 443, unless the record's address names its scheme and
        // port: "http://host:port", "https://host:port" or "host:port" (https).
        val scheme = device.ipAddress.substringBefore("://", "https")
        val hostAndPort = device.ipAddress.substringAfter("://")
        // A port is taken only with exactly one colon, so an address with several colons, or a
        // non-numeric port, keeps the defaults.
        val port = if (hostAndPort.count { it == ':' } == 1) hostAndPort.substringAfter(':').toIntOrNull() else null
        mgmtProtocols[DriverProtocol.RESTFUL] = RestfulMgmtProtocol(
            version = "1.0.0",
            defaultHTTPPort = port ?: 80,
            defaultHTTPSPort = port ?: 443,
            secure = scheme != "http"
        )
        // The port is stripped only when it was parsed, so the stored ip never carries it.
        val ipAddress = if (port != null) hostAndPort.substringBefore(':') else hostAndPort
        val mac = device.macAddress
        val modelNum = device.pid
        val networkId = device.siteId
        val name = device.hostname
        // The previous node is found by mac here, not by content id as for indirect nodes.
        removeExisting(getNodeByMac(mac))
        // Empty strings are passed as host and gateway, so the node's channel id and protocol
        // version are empty.
        registerDirectNode("", "", ipAddress, mac, modelNum, name, device.getNodeType(), mgmtProtocols, networkId, tenantId, systemState)
    }

    /**
     * Returns true if the id was found among known nodes, unknown nodes or both.
     */
    fun unregisterNode(id: String?): Boolean {
        var result = false;
        writeLock.lock()
        try {
            if (nodesById.containsKey(id)) {
                val node: Node? = nodesById[id]
                result = true
                nodesById.remove(id)
                if (node != null) {
                    synchronized(nodesByMac) {
                        nodesByMac.remove(node.mac)
                    }
                    // The key is rebuilt from the node's current network and content ids.
                    nodeIdByKey.remove(buildKey(node.networkId, node.contentId))
                }
                Log.i(tag, "Unregister node " + id)
            }
            // Unknown nodes are checked even when a known node was removed, so one call clears the
            // id from both maps.
            val unknownNode: Node? = unknownNodes.remove(id)
            if (unknownNode != null) {
                result = true
                Log.i(tag, "Unregister unknown node " + id)
            }
        } finally {
            writeLock.unlock()
        }
        return result
    }
}
