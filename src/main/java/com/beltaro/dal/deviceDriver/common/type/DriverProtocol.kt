/*
 * Names the management protocols a device driver can use to reach a device.
 */
package com.beltaro.dal.deviceDriver.common.type

enum class DriverProtocol {
    NETCONF,
    SNMP,
    RESTCONF,
    RESTFUL,
    SSE;
}
