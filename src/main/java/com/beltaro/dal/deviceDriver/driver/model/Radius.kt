/*
 * Holds one RADIUS server's settings as a Realm-persisted record and converts it between three
 * shapes. It is read in from a JSON object through Builder.buildFromJS, written out as a camelCase
 * map for the JavaScript side through toJsObjectMap, and written out as a driver map whose key
 * names depend on isAuthRadius. The isAuthRadius flag is set only by the builder and decides
 * whether an entry uses the authentication keys or the accounting keys marked with acc. The
 * companion helpers apply the per-entry conversion to a whole list or join the server IPs of a
 * list.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import io.realm.RealmObject
import org.json.JSONObject

open class Radius : RealmObject(), JsObjectable {

    var serverIndex: Int = 0

    var radiusServerIp: String = ""

    var networkUserAuth: Int = 0

    var managementAuth: Int = 0

    var startServerRad: Int = 0

    /**
     * Stays false unless buildFromJS is called with isAuthRadius true; toDriverObjectMap reads it
     * to pick its key set, while toJsObjectMap never emits it.
     */
    var isAuthRadius: Boolean = false

    var rfc3576: Int = 0

    var radiusPortNum: Int = 0

    /**
     * Defaults to 5, but buildFromJS overwrites it with 0 when the JSON has no radiusServerTimeout
     * key.
     */
    var radiusServerTimeout: Int = 5

    var radiusSharedKey: String = ""

    var radiusConfirmSharedKey: String = ""

    var radAuthPwd: String = ""

    class Builder {
        /**
         * One record per Builder: build returns this same object, so a second buildFromJS call on
         * the same builder changes the record already returned.
         */
        private var radius = Radius()

        fun buildFromJS(
            jsonObject: JSONObject,
            isAuthRadius: Boolean
        ): Builder {
            radius.serverIndex = jsonObject.optInt("serverIndex", 0)
            radius.radiusServerIp = jsonObject.optString("radiusServerIp", "")
            radius.networkUserAuth = jsonObject.optInt("networkUserAuth", 0)
            radius.managementAuth = jsonObject.optInt("managementAuth", 0)
            radius.startServerRad = jsonObject.optInt("startServerRad", 0)
            // For accounting entries rfc3576 is never read from the JSON and stays 0, and
            // isAuthRadius stays false.
            if (isAuthRadius) {
                radius.rfc3576 = jsonObject.optInt("rfc3576", 0)
                radius.isAuthRadius = true
            }
            radius.radiusPortNum = jsonObject.optInt("radiusPortNum", 0)
            radius.radiusServerTimeout = jsonObject.optInt("radiusServerTimeout", 0)
            radius.radiusSharedKey = jsonObject.optString("radiusSharedKey", "")
            radius.radiusConfirmSharedKey =
                jsonObject.optString("radiusConfirmSharedKey", "")
            radius.radAuthPwd = jsonObject.optString("radAuthPwd", "")
            return this
        }

        fun build(): Radius {
            return radius
        }
    }

    init {
        radiusServerIp = ""
        radiusSharedKey = ""
        radiusConfirmSharedKey = ""
        radAuthPwd = ""
        radiusServerTimeout = 5
    }

    companion object {
        /**
         * Keeps the list order, one map per entry; an empty list gives an empty array.
         */
        fun toJsReadableArray(radiusConfigs: List<Radius>): ReadableArray {
            val out: WritableArray = Arguments.createArray()
            for (config in radiusConfigs) {
                out.pushMap(config.toJsObjectMap())
            }
            return out
        }

        /**
         * A comma goes only before the second and later IPs, so [a, b, c] yields "a,b,c", a single
         * entry yields its IP alone and an empty list yields an empty string; empty IPs still take
         * a slot, so [a, "", c] yields "a,,c".
         */
        fun toServerIpListString(radiusList: List<Radius>): String {
            val sb = StringBuilder()
            for ((index, item) in radiusList.withIndex()) {
                if (index > 0) {
                    sb.append(",")
                }
                sb.append(item.radiusServerIp)
            }
            return sb.toString()
        }
    }

    /**
     * Uses the same camelCase keys that buildFromJS reads, so the map has the shape the builder
     * expects; rfc3576 is written for every entry, as 0 for accounting ones.
     */
    override fun toJsObjectMap(): ReadableMap {
        val out: WritableMap = Arguments.createMap()
        out.putInt("serverIndex", serverIndex)
        out.putString("radiusServerIp", radiusServerIp)
        out.putInt("networkUserAuth", networkUserAuth)
        out.putInt("managementAuth", managementAuth)
        out.putInt("startServerRad", startServerRad)
        out.putInt("rfc3576", rfc3576)
        out.putInt("radiusPortNum", radiusPortNum)
        out.putInt("radiusServerTimeout", radiusServerTimeout)
        out.putString("radiusSharedKey", radiusSharedKey)
        out.putString("radiusConfirmSharedKey", radiusConfirmSharedKey)
        out.putString("radAuthPwd", radAuthPwd)
        return out
    }

    /**
     * serverIndex keeps one key in both branches and every other key is renamed; the accounting
     * branch marks its keys with acc and omits rfc3576, so an accounting entry's radiusServerIp
     * goes out as radius_serverIp_acc.
     */
    fun toDriverObjectMap(): ReadableMap {
        val out = Arguments.createMap()
        out.putInt("serverIndex", serverIndex)
        if (this.isAuthRadius) {
            out.putString("radius_serverIp", radiusServerIp)
            out.putInt("networkuser_auth", networkUserAuth)
            out.putInt("management_auth", managementAuth)
            out.putInt("startservice_rad", startServerRad)
            out.putInt("rfc3576", rfc3576)
            out.putInt("radius_portNum", radiusPortNum)
            out.putInt("radius_serverTimeout", radiusServerTimeout)
            out.putString("radius_sharedkey", radiusSharedKey)
            out.putString("radius_confirmsharedKey", radiusConfirmSharedKey)
            out.putString("radAuth_pswd", radAuthPwd)
        } else {
            out.putString("radius_serverIp_acc", radiusServerIp)
            out.putInt("networkuser_acc", networkUserAuth)
            out.putInt("management_acc", managementAuth)
            out.putInt("startservice_rAcc", startServerRad)
            out.putInt("radius_portNum_acc", radiusPortNum)
            out.putInt("radius_serverTimeout_acc", radiusServerTimeout)
            out.putString("radius_sharedkey_acc", radiusSharedKey)
            out.putString("radius_confirmsharedKey_acc", radiusConfirmSharedKey)
            out.putString("radAcc_pswd", radAuthPwd)
        }
        return out
    }
}
