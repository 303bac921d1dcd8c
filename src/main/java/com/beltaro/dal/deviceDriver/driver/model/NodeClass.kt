package com.beltaro.dal.deviceDriver.driver.model

import org.json.JSONObject

/**
 * One entry of a driver's "supportedNodeClasses" list, kept as given in the driver file.
 */
class NodeClass(val jsonObject: JSONObject)
