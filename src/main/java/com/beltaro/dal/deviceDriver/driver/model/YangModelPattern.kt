/*
 * Reads a required model and revision. getString throws when either is missing.
 */
package com.beltaro.dal.deviceDriver.driver.model

import org.json.JSONObject

class YangModelPattern (jsonObject: JSONObject) {
    val model: String
    val revision: String

    init {
        model = jsonObject.getString("model")
        revision = jsonObject.getString("revision")
    }
}
