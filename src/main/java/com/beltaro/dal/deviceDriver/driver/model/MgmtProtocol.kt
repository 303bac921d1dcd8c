package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.dal.deviceDriver.common.type.DriverProtocol

/**
 * This class is the base class to describe the mgmt protocol for a driver
 *
 */
abstract class MgmtProtocol(open var driverProtocol: DriverProtocol? = null,
                            open var remoteNodePort: Int = 0,
                            open var proxyServerPort: Int = 0,
                            open var version: String? = null)
