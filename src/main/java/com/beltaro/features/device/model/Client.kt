/*
 * Holds one network client's details, parsed from JSON by Gson and handed to React Native as a
 * ReadableMap. The two companion builders parse either a detail response or a list response, then
 * rewrite MAC fields through ContentRules.loginKeysHolder.formatMacAddress. updateSelfByMerge
 * folds a newer Client into an existing one. Every field starts as "" or 0.0, and the merge treats
 * those values as "no value". toJsObjectMap exports the current state field by field.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.json.GsonUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import device.serial.ContentRules

class Client : JsObjectable {

    var macAddress: String = ""
    var userName: String = ""
    var hostName: String = ""
    var wlanSSID: String = ""
    var connectedApName: String = ""
    var deviceType: String = ""
    var connectionSpeed: String = ""
    var signalStrength: String = ""
    var signalQuality: String = ""
    var dataUsage: Double = 0.0
    var radioType: String = ""
    /**
     * Gson reads this from the JSON key "protocol", but toJsObjectMap exports it as
     * "wlanProtocol", so input and output use different names.
     */
    @SerializedName("protocol")
    var wlanProtocol: String = ""
    var ipAddress: String = ""
    var ipAddressV6: String = ""
    var uptime: Double = 0.0
    var channel: String = ""
    var connectedApMacAddress: String = ""
    var spatialStream: String = ""
    var connectionScore: String = ""
    var osVersion: String = ""


    /**
     * Keys follow the Kotlin property names, not the JSON names. The two doubles go out as doubles
     * and all other fields go out as strings, empty ones included.
     */
    override fun toJsObjectMap(): ReadableMap = Arguments.createMap().apply {
        putString("macAddress", macAddress)
        putString("userName", userName)
        putString("hostName", hostName)
        putString("wlanSSID", wlanSSID)
        putString("connectedApName", connectedApName)
        putString("deviceType", deviceType)
        putString("connectionSpeed", connectionSpeed)
        putString("signalStrength", signalStrength)
        putString("signalQuality", signalQuality)
        putDouble("dataUsage", dataUsage)
        putString("radioType", radioType)
        putString("wlanProtocol", wlanProtocol)
        putString("ipAddress", ipAddress)
        putString("ipAddressV6", ipAddressV6)
        putDouble("uptime", uptime)
        putString("channel", channel)
        putString("connectedApMacAddress", connectedApMacAddress)
        putString("spatialStream", spatialStream)
        putString("connectionScore", connectionScore)
        putString("osVersion", osVersion)
    }

    fun updateSelfByMerge(another: Client) {
        macAddress = another.macAddress.takeIf { it.isNotEmpty() } ?: macAddress
        userName = another.userName.takeIf { it.isNotEmpty() } ?: userName
        hostName = another.hostName.takeIf { it.isNotEmpty() } ?: hostName
        wlanSSID = another.wlanSSID.takeIf { it.isNotEmpty() } ?: wlanSSID
        connectedApName = another.connectedApName.takeIf { it.isNotEmpty() } ?: connectedApName
        deviceType = another.deviceType.takeIf { it.isNotEmpty() } ?: deviceType
        connectionSpeed = another.connectionSpeed.takeIf { it.isNotEmpty() } ?: connectionSpeed
        signalStrength = another.signalStrength.takeIf { it.isNotEmpty() } ?: signalStrength
        signalQuality = another.signalQuality.takeIf { it.isNotEmpty() } ?: signalQuality
        // Zero counts as missing here, so a 0.0 from another never replaces an earlier non-zero
        // dataUsage or uptime.
        dataUsage = another.dataUsage.takeIf { it != 0.0 } ?: dataUsage
        radioType = another.radioType.takeIf { it.isNotEmpty() } ?: radioType
        wlanProtocol = another.wlanProtocol.takeIf { it.isNotEmpty() } ?: wlanProtocol
        ipAddress = another.ipAddress.takeIf { it.isNotEmpty() } ?: ipAddress
        ipAddressV6 = another.ipAddressV6.takeIf { it.isNotEmpty() } ?: ipAddressV6
        uptime = another.uptime.takeIf { it != 0.0 } ?: uptime
        channel = another.channel.takeIf { it.isNotEmpty() } ?: channel
        connectedApMacAddress = another.connectedApMacAddress.takeIf { it.isNotEmpty() }
            ?: connectedApMacAddress
        spatialStream = another.spatialStream.takeIf { it.isNotEmpty() } ?: spatialStream
        connectionScore = another.connectionScore.takeIf { it.isNotEmpty() } ?: connectionScore
        osVersion = another.osVersion.takeIf { it.isNotEmpty() } ?: osVersion
    }

    companion object {
         /**
          * Parses a single client object. Client has a no-arg constructor, so keys absent from the
          * JSON keep their property defaults. Both MAC fields are then rewritten through
          * formatMacAddress.
          */
         fun buildFromClientDetailApi(json: String) : Client {
             return GsonUtils.getDefaultGson().fromJson<Client>(
                 json,
                 object : TypeToken<Client>() {}.type
             ).apply {
                 macAddress = ContentRules.loginKeysHolder.formatMacAddress(macAddress)
                 connectedApMacAddress = ContentRules.loginKeysHolder.formatMacAddress(connectedApMacAddress)
             }
        }

        /**
         * Parses a JSON array of clients and rewrites only each macAddress. Unlike the detail
         * builder, it leaves connectedApMacAddress as Gson read it.
         */
        fun buildFromClientListApi(json: String) : List<Client> {
            return GsonUtils.getDefaultGson().fromJson<List<Client>>(
                json,
                object : TypeToken<List<Client>>() {}.type
            ).apply {
                forEach {  it.macAddress = ContentRules.loginKeysHolder.formatMacAddress(it.macAddress)}
            }
        }
    }
}
