/*
 * Reads an optional set of match patterns from a JSON object. Each string key that is present is
 * copied, and each absent key leaves its field null. The connection type and stack role fall back
 * to their unknown values when absent.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.dal.deviceDriver.common.type.ConnectedType
import com.beltaro.dal.deviceDriver.common.type.node.StackRoleType

import org.json.JSONObject

class SystemPattern(jsonObject: JSONObject) {
    var modelPattern: String?
    var swVersionPattern: String?
    var pidPattern: String?
    var descriptionPattern: String?
    var vendorPattern: String?
    var apiVersionPattern: String?
    var connectedType: ConnectedType
    var roleType: StackRoleType

    init {
        modelPattern = if (jsonObject.has("model"))
            jsonObject.getString("model") else null

        swVersionPattern = if (jsonObject.has("swVersion"))
            jsonObject.getString("swVersion") else null

        pidPattern = if (jsonObject.has("pid"))
            jsonObject.getString("pid") else null

        descriptionPattern = if (jsonObject.has("description"))
            jsonObject.getString("description") else null

        vendorPattern = if (jsonObject.has("vendor"))
            jsonObject.getString("vendor") else null

        apiVersionPattern = if (jsonObject.has("apiVersion"))
            jsonObject.getString("apiVersion") else null

        // valueOf needs the exact constant name, so any other string throws
        // IllegalArgumentException. Only a missing key yields UNKNOWN.
        connectedType = if (jsonObject.has("connectedType"))
            ConnectedType.valueOf(jsonObject.getString("connectedType")) else ConnectedType.UNKNOWN

        // Unlike the connected type, the role string is parsed through StackRoleType.of rather
        // than valueOf.
        roleType = if (jsonObject.has("roleType"))
            StackRoleType.of(jsonObject.getString("roleType")) else StackRoleType.Unknown
    }
}
