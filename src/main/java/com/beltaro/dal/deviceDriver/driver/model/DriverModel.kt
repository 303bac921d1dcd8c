/*
 * Parses one driver entry of the device driver JSON file into typed fields in a single constructor
 * pass. The name, className, type and priority keys are required, and if one is missing the
 * JSONObject getters throw JSONException. Optional sections fill their nullable fields only when
 * their key is present. Node classes, API versions and capabilities are built by their own model
 * constructors, and the management protocol by MgmtProtocolFactory.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.dal.deviceDriver.driver.DriverType
import com.beltaro.dal.deviceDriver.driver.MgmtProtocolFactory
import com.beltaro.dal.deviceDriver.exception.DeviceDriverException
import org.json.JSONException
import org.json.JSONObject

/**
 * This class describes the device driver definition file in the device driver json data file
 *
 */
class DriverModel @Throws(DeviceDriverException::class, JSONException::class) constructor(jsonObject: JSONObject) {

    val driverName: String
    val driverClassName: String
    val type: DriverType
    val priority: Int
    var supportedNodeClasses: MutableList<NodeClass>? = null
    var mgmtProtocol: MgmtProtocol? = null
    var supportedAPIVersions: MutableList<APIVersion>? = null
    var rawCapabilities: RawCapabilities? = null
    var servedNodeType: NodeType

    init {
        this.driverName = jsonObject.getString("name")
        this.driverClassName = jsonObject.getString("className")
        // valueOf needs the exact enum constant name and throws IllegalArgumentException for any
        // other text.
        this.type = DriverType.valueOf(jsonObject.getString("type"))
        this.priority = jsonObject.getInt("priority")
        // This default stays when servedNodeType is absent and is overwritten at the end of init
        // otherwise.
        servedNodeType = NodeType.Unknown

        val ncExisted = jsonObject.has("supportedNodeClasses")
        if (ncExisted) {
            val nodeClassArr = jsonObject.getJSONArray("supportedNodeClasses")
            // An empty array leaves the list null rather than empty, so absent and empty both read
            // as null; the loop below then runs zero times, so the !! is never reached on null.
            if (nodeClassArr.length() > 0) {
                supportedNodeClasses = mutableListOf()
            }

            for (i in 0 until nodeClassArr.length()) {
                val eachClassJson = nodeClassArr.getJSONObject(i)
                supportedNodeClasses!!.add(NodeClass(eachClassJson))
            }
        }

        // parse mgmt protocol
        if (jsonObject.has("mgmtProtocol")) {
            val mgmtProtocolJson = jsonObject.getJSONObject("mgmtProtocol")
            val driver = DriverProtocol.valueOf(mgmtProtocolJson.getString("protocol"))
            mgmtProtocol = MgmtProtocolFactory.createMgmtProtocol(driver, mgmtProtocolJson)
        }

        // parse api versions
        if (jsonObject.has("supportedAPIVersions")) {
            val supportedApiVAttrValue = jsonObject.getJSONArray("supportedAPIVersions")
            // Same rule as node classes: an empty array leaves supportedAPIVersions null.
            if (supportedApiVAttrValue.length() > 0) {
                supportedAPIVersions = mutableListOf()
            }

            for (i in 0 until supportedApiVAttrValue.length()) {
                val apiVersionJson = supportedApiVAttrValue.getJSONObject(i)
                supportedAPIVersions!!.add(APIVersion(apiVersionJson))
            }
        }

        // parse capabilities info
        if (jsonObject.has("capabilities")) {
            val capabilitiesJson = jsonObject.getJSONObject("capabilities")
            this.rawCapabilities = RawCapabilities(capabilitiesJson)
        }

        if (jsonObject.has("servedNodeType")) {
            this.servedNodeType = NodeType.of(jsonObject.getString("servedNodeType"))
        }
    }
}
