/*
 * Holds the HTTP, HTTPS and server-sent-event ports and security flags for the RESTful protocol.
 * The JSON constructor starts from the defaults and overrides only the keys that are present.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import org.json.JSONObject

class RestfulMgmtProtocol(
    remoteNodePort: Int = 0,
    proxyServerPort: Int = 0,
    version: String? = null,
    var defaultHTTPPort: Int = 80,
    var defaultHTTPSPort: Int = 443,
    var secure: Boolean = false,
    var defaultSSEHTTPPort: Int = 0,
    var defaultSSEHTTPSPort: Int = 0,
    var remoteNodeSSEPort: Int = 0,
    var sseSecure: Boolean = false
): MgmtProtocol(DriverProtocol.RESTFUL, remoteNodePort, proxyServerPort, version) {
    /**
     * "https" is checked after "http", so when both keys are present `secure` ends up true. The
     * same holds for the SSE pair. Absent keys keep their defaults: 80, 443, 0 and 0.
     */
    constructor(jsonObject: JSONObject): this() {
        if (jsonObject.has("http")) {
            defaultHTTPPort = jsonObject.getInt("http")
            secure = false
        }
        if (jsonObject.has("https")) {
            defaultHTTPSPort = jsonObject.getInt("https")
            secure = true
        }
        if (jsonObject.has("sseHttp")) {
            defaultSSEHTTPPort = jsonObject.getInt("sseHttp")
            sseSecure = false
        }
        if (jsonObject.has("sseHttps")) {
            defaultSSEHTTPSPort = jsonObject.getInt("sseHttps")
            sseSecure = true
        }
        // These lines reset the base fields after delegation. `version` becomes an empty string,
        // not the null that the primary constructor's default would give.
        driverProtocol = DriverProtocol.RESTFUL
        remoteNodePort = 0
        proxyServerPort = 0
        version = ""
    }
}
