/*
 * Describes the SNMP protocol with a default UDP port. The JSON constructor requires an "udp" key,
 * and `getInt` throws a `JSONException` if the key is missing.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import org.json.JSONObject

class SNMPMgmtProtocol(
    remoteNodePort: Int = 0,
    proxyServerPort: Int = 0,
    version: String? = null,
    var defaultUDPPort: Int = 0
): MgmtProtocol(DriverProtocol.SNMP, remoteNodePort, proxyServerPort, version) {
    /**
     * Base fields keep the primary defaults: ports 0 and a null version.
     */
    constructor(jsonObject: JSONObject): this() {
        defaultUDPPort = jsonObject.getInt("udp")
    }

}
