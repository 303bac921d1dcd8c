/*
 * Describes a NETCONF management protocol, built either from explicit ports and version or from
 * JSON whose "tcp" value is kept as defaultTCPPort.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import org.json.JSONObject

class NetconfMgmtProtocol(
    remoteNodePort: Int = 0,
    proxyServerPort: Int = 0,
    version: String? = null
)
    : MgmtProtocol(DriverProtocol.NETCONF, remoteNodePort, proxyServerPort, version) {

    private var defaultTCPPort: Int? = null

    /**
     * Starts from zero ports and a null version, and org.json's getInt throws JSONException if
     * "tcp" is missing or not numeric.
     */
    constructor(jsonObject: JSONObject): this() {
        defaultTCPPort = jsonObject.getInt("tcp")
        driverProtocol = DriverProtocol.NETCONF
    }

}
