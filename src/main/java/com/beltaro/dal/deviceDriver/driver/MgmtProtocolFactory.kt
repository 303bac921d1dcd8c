package com.beltaro.dal.deviceDriver.driver

import com.beltaro.dal.deviceDriver.common.type.DriverProtocol
import com.beltaro.dal.deviceDriver.driver.model.MgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.NetconfMgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.RestfulMgmtProtocol
import com.beltaro.dal.deviceDriver.driver.model.SNMPMgmtProtocol
import com.beltaro.dal.deviceDriver.exception.DeviceDriverError
import org.json.JSONObject

/**
 * Creates management protocol models from their JSON definitions
 */
object MgmtProtocolFactory {

    /**
     * Create mgmt protocol if the given protocol is either RESTFUL, NETCONF or SNMP
     *
     * @param protocol
     * @param mgmtProtocolObject
     * @return Mgmt protocol
     */
    fun createMgmtProtocol(protocol: DriverProtocol?, mgmtProtocolObject: JSONObject): MgmtProtocol {
        // Never returns null: a null protocol or any value other than RESTFUL, NETCONF or SNMP
        // throws UnknownManagementProtocol, so callers must handle the exception.
        return when (protocol) {
            DriverProtocol.RESTFUL -> RestfulMgmtProtocol(mgmtProtocolObject)
            DriverProtocol.NETCONF -> NetconfMgmtProtocol(mgmtProtocolObject)
            DriverProtocol.SNMP -> SNMPMgmtProtocol(mgmtProtocolObject)
            else -> throw DeviceDriverError.UnknownManagementProtocol.exception
        }

    }
}
