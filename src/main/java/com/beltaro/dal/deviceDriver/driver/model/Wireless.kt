/*
 * Holds one wireless network (SSID) configuration as a Realm object and converts it between the JS
 * bridge, JSON and a flat driver parameter map. Builder fills a new instance from a ReadableMap
 * (via Gson to JSON) or a JSONObject, toJsObjectMap writes the same keys back out, and
 * driverParams turns the fields into the driver's key names. Enum settings are stored as
 * constant-name strings and exposed through typed properties, while the radio policy is derived
 * from the two band flags. matchWith compares two configurations, and the companion applies these
 * conversions across lists.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.features.device.model.JsObjectable
import com.beltaro.features.device.model.RadioPolicy
import com.beltaro.features.device.model.WlanSecurityPolicy
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmList
import io.realm.RealmObject
import org.json.JSONException
import org.json.JSONObject

open class Wireless: RealmObject(), JsObjectable, ConfigMatchable {
    override val stringKeyForOrderList: String
        get() = "ssidName"

    /**
     * Returns false for anything that is not a Wireless. Guest flag and radius support must agree
     * first; then guest networks compare their access type and other networks their security type.
     * isManagement and ssidCipher are not compared, so two configs that differ only in password
     * still match. Radius lists are compared by their server IP strings, and only when both sides
     * support radius.
     */
    override fun matchWith(another: Any): Boolean {
        return when(another) {
            is Wireless -> {
                (isGuestNetwork == another.isGuestNetwork)
                        && (supportRadius == another.supportRadius)
                        && (if (isGuestNetwork) { (guestNetworkAccessTypeName == another.guestNetworkAccessTypeName) } else { (securityTypeName == another.securityTypeName) })
                        && ((networkName == another.networkName)
                        && (ssidName == another.ssidName)
                        && (vlanId == another.vlanId)
                        && (enable2dot4GHz == another.enable2dot4GHz)
                        && (enable5GHz == another.enable5GHz)
                        && (isEnabled == another.isEnabled)
                        && (isHidden == another.isHidden)
                        && (isLocalProfiling == another.isLocalProfiling)
                        && (isAVCenabled == another.isAVCenabled)
                        && (isMACFiltering == another.isMACFiltering)
                        && (clientADBL == another.clientADBL)
                        && (clientARTDBL == another.clientARTDBL)
                        && (clientAUBL == another.clientAUBL)
                        && (clientARTUBL == another.clientARTUBL)
                        && (ssidADBL == another.ssidADBL)
                        && (ssidARTDBL == another.ssidARTDBL)
                        && (ssidAUBL == another.ssidAUBL)
                        && (ssidARTUBL == another.ssidARTUBL)
                        // Radius server lists only count when both sides use radius
                        && ((!supportRadius || !another.supportRadius) || ((Radius.toServerIpListString(authRadiusList) == Radius.toServerIpListString(another.authRadiusList))
                        && (Radius.toServerIpListString(costRadiusList) == Radius.toServerIpListString(another.costRadiusList)))))
            }
            else -> false
        }
    }

    var networkName: String? = null
    var ssidName: String? = null
    var enable2dot4GHz: Boolean = true
    var enable5GHz: Boolean = true
    var isEnabled: Boolean = false
    var isHidden: Boolean = false
    var isGuestNetwork: Boolean = false
    var isManagement: Boolean = false
    /**
     * Kept as an enum constant name so Realm can store it; the securityType getter calls valueOf,
     * which throws IllegalArgumentException if this string is not a WlanSecurityPolicy constant
     * name.
     */
    private var securityTypeName: String = WlanSecurityPolicy.Wpa2Personal.name
    /**
     * Must stay a GuestNetworkAccessType constant name, or the guestNetworkAccess getter throws on
     * valueOf.
     */
    private var guestNetworkAccessTypeName: String = "LocalUserAccount"
    var ssidCipher: String? = null
    /**
     * Kept as text; driverParams parses it and falls back to 0, so "abc" is sent as 0.
     */
    var vlanId: String = "0"
    var isLocalProfiling: Boolean = false
    var isAVCenabled: Boolean = false
    var isMACFiltering: Boolean = false
    /**
     * Builder appends parsed entries to these lists instead of replacing them.
     */
    var authRadiusList: RealmList<Radius> = RealmList()
    var costRadiusList: RealmList<Radius> = RealmList()
    /**
     * These eight integers default to 0 and are copied one-to-one under the same names in Builder
     * and toJsObjectMap, and under renamed keys in driverParams.
     */
    var clientADBL: Int = 0
    var clientARTDBL: Int = 0
    var clientAUBL: Int = 0
    var clientARTUBL: Int = 0
    var ssidADBL: Int = 0
    var ssidARTDBL: Int = 0
    var ssidAUBL: Int = 0
    var ssidARTUBL: Int = 0

    /**
     * Built again on every read. A null ssidName or ssidCipher becomes "", oper-frequency comes
     * from the derived radioPolicy, and the radius lists are copied into new mutable lists, so the
     * map does not hold the Realm lists.
     */
    val driverParams: Map<String, Any> get() {
        return mapOf(
                "name" to (ssidName ?: ""),
                "enable" to isEnabled,
                "hidden" to isHidden,
                "oper-frequency" to radioPolicy.rawValue,
                "opmode" to securityType.rawValue,
                "wap2-psk" to (ssidCipher ?: ""),
                "guestnetwork" to isGuestNetwork,
                "localprofiling" to isLocalProfiling,
                "appvisibility" to isAVCenabled,
                "macfiltering" to isMACFiltering,
                "vlan-id" to (vlanId.toIntOrNull() ?: 0),
                "accesstype" to guestNetworkAccess.rawValue,
                "authRadiusList" to authRadiusList.toMutableList(),
                "costRadiusList" to costRadiusList.toMutableList(),
                "perclientbwds" to clientADBL,
                "clientavgrtdsbl" to clientARTDBL,
                "perclientbwus" to clientAUBL,
                "clientavgrtusbl" to clientARTUBL,
                "perbssidbwds" to ssidADBL,
                "bssidavgrtdsbl" to ssidARTDBL,
                "perbssidbwus" to ssidAUBL,
                "bssidavgrtusbl" to ssidARTUBL
        )
    }

    /**
     * Wraps one Wireless that every fromX call mutates and build returns. A second fromJsonObject
     * on the same builder overwrites the scalar fields but appends the radius lists again.
     */
    class Builder {
        private var wireless = Wireless()
        fun build(): Wireless {
            return wireless
        }
        @Throws(JSONException::class)
        fun fromJsObjectMap(map: ReadableMap): Wireless.Builder {
            // The map goes to a HashMap, then a Gson JSON string, then a JSONObject. Bridge
            // numbers usually arrive as doubles, and optInt truncates them, so 3.0 reads as 3.
            return fromJsonObject(JSONObject(GsonUtils.Factory.getDefaultGson().toJson(map.toHashMap())))
        }
        fun fromJsonObject(jsonObject: JSONObject): Wireless.Builder {
            // optString yields "" for a missing key, so ssidName is never null after this.
            this.wireless.ssidName = jsonObject.optString("ssidName")
            val enable2dot4GHz = jsonObject.optBoolean("enable2dot4GHz")
            val enable5GHz = jsonObject.optBoolean("enable5GHz")
            // With neither band flag set, this picks Freq5Ghz, which enables 5 GHz. For example,
            // false/false becomes 2.4 GHz off and 5 GHz on.
            wireless.radioPolicy = RadioPolicy.valueOf(
                when {
                    enable2dot4GHz && enable5GHz -> "All"
                    enable2dot4GHz -> "Freq2dot4Ghz"
                    else -> "Freq5Ghz"
                }
            )
            val authentication = jsonObject.optString("authentication")
            // An unknown or missing authentication string falls back to Wpa2Personal.
            this.wireless.securityType = WlanSecurityPolicy.values().firstOrNull { it.rawValue == authentication }
                    ?: WlanSecurityPolicy.Wpa2Personal
            val password = jsonObject.optString("password")
            // Must run after securityType is set. A blank password, or any Open network, stores
            // null, so driverParams sends "" for it.
            this.wireless.ssidCipher = if (password.isNullOrBlank() || this.wireless.securityType == WlanSecurityPolicy.Open) null else password
            this.wireless.isGuestNetwork = jsonObject.optBoolean("isGuest")
            this.wireless.isEnabled = jsonObject.optBoolean("isEnabled")
            this.wireless.isHidden = jsonObject.optBoolean("isHidden")
            this.wireless.isManagement = jsonObject.optBoolean("isManagement")
            // Defaults to "0" only when the key is absent; whatever string is present is kept
            // unchecked.
            this.wireless.vlanId = jsonObject.optString("vlanId", "0")
            val accessType = jsonObject.optInt("accesstype")
            // Matched on the integer rawValue. A missing key reads as 0 through optInt, and no
            // match falls back to Wpa2Personal.
            this.wireless.guestNetworkAccess = GuestNetworkAccessType.values().firstOrNull { it.rawValue == accessType } ?: GuestNetworkAccessType.Wpa2Personal
            this.wireless.isLocalProfiling = jsonObject.optBoolean("isLocalProfiling")
            this.wireless.isAVCenabled = jsonObject.optBoolean("isAVCenabled")
            this.wireless.authRadiusList.addAll(RadiusList.parseRadius(jsonObject, "authRadiusList", true))
            this.wireless.costRadiusList.addAll(RadiusList.parseRadius(jsonObject, "costRadiusList", false))
            this.wireless.clientADBL = jsonObject.optInt("clientADBL")
            this.wireless.clientARTDBL = jsonObject.optInt("clientARTDBL")
            this.wireless.clientAUBL = jsonObject.optInt("clientAUBL")
            this.wireless.clientARTUBL = jsonObject.optInt("clientARTUBL")
            this.wireless.ssidADBL = jsonObject.optInt("ssidADBL")
            this.wireless.ssidARTDBL = jsonObject.optInt("ssidARTDBL")
            this.wireless.ssidAUBL = jsonObject.optInt("ssidAUBL")
            this.wireless.ssidARTUBL = jsonObject.optInt("ssidARTUBL")
            return this
        }
    }

    val profileName: String? get() = ssidName
    /**
     * A guest network uses radius only with Radius access; any other network uses it with
     * Wpa2Enterprise or CentralWebAuth security. matchWith relies on this to decide whether the
     * radius lists matter.
     */
    val supportRadius: Boolean get() {
        return if (isGuestNetwork) {
            guestNetworkAccess == GuestNetworkAccessType.Radius
        } else {
            (securityType == WlanSecurityPolicy.Wpa2Enterprise)
                    || (securityType == WlanSecurityPolicy.CentralWebAuth)
        }
    }

    /**
     * Converts to and from the stored name, so Realm only ever sees the string.
     */
    var guestNetworkAccess: GuestNetworkAccessType
        get() {
            return GuestNetworkAccessType.valueOf(this.guestNetworkAccessTypeName)
        }
        set(value) {
            this.guestNetworkAccessTypeName = value.name
        }

    var securityType: WlanSecurityPolicy
        get() {
            return WlanSecurityPolicy.valueOf(this.securityTypeName)
        }
        set(value) {
            this.securityTypeName = value.name
        }

    /**
     * Neither band flag set reads as Freq5Ghz, even though enable5GHz is false. This matches the
     * fallback in Builder.
     */
    var radioPolicy: RadioPolicy
        get() {
            return if (enable2dot4GHz && enable5GHz) {
                RadioPolicy.All
            } else if (enable2dot4GHz) {
                RadioPolicy.Freq2dot4Ghz
            } else {
                RadioPolicy.Freq5Ghz
            }
        }
        set(value) {
            // Each policy sets both flags, so reading radioPolicy back returns the value just set.
            when(value) {
                RadioPolicy.Freq2dot4Ghz -> {
                    this.enable2dot4GHz = true
                    this.enable5GHz = false
                }
                RadioPolicy.Freq5Ghz -> {
                    this.enable2dot4GHz = false
                    this.enable5GHz = true
                }
                RadioPolicy.All -> {
                    this.enable2dot4GHz = true
                    this.enable5GHz = true
                }
            }
        }

    /**
     * Keys mirror those read by Builder.fromJsonObject, so the map can be fed back through it. The
     * password is written twice, as password and confirmedPassword, and a null becomes "".
     * networkName and isMACFiltering are neither written here nor read by Builder.
     */
    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().also {
            it.putString("ssidName", ssidName ?: "")
            it.putBoolean("enable2dot4GHz", enable2dot4GHz)
            it.putBoolean("enable5GHz", enable5GHz)
            it.putString("authentication", this.securityType.rawValue)
            it.putString("password", ssidCipher ?: "")
            it.putString("confirmedPassword", ssidCipher ?: "")
            it.putBoolean("isGuest", isGuestNetwork)
            it.putBoolean("isEnabled", isEnabled)
            it.putBoolean("isHidden", isHidden)
            it.putBoolean("isManagement", isManagement)
            it.putString("vlanId", vlanId)
            it.putInt("accesstype", this.guestNetworkAccess.rawValue)
            it.putBoolean("isLocalProfiling", isLocalProfiling)
            it.putBoolean("isAVCenabled", isAVCenabled)
            it.putArray("authRadiusList", Radius.toJsReadableArray(authRadiusList))
            it.putArray("costRadiusList", Radius.toJsReadableArray(costRadiusList))
            it.putInt("clientADBL", clientADBL)
            it.putInt("clientARTDBL", clientARTDBL)
            it.putInt("clientAUBL", clientAUBL)
            it.putInt("clientARTUBL", clientARTUBL)
            it.putInt("ssidADBL", ssidADBL)
            it.putInt("ssidARTDBL", ssidARTDBL)
            it.putInt("ssidAUBL", ssidAUBL)
            it.putInt("ssidARTUBL", ssidARTUBL)
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun buildWirelessConfigsFromReadableArray(array: ReadableArray): RealmList<Wireless> {
            val result = RealmList<Wireless>()
            for (index in 0 until array.size()) {
                array.getMap(index).let {
                    result.add(Builder().fromJsObjectMap(it).build())
                }
            }
            return result
        }

        /**
         * Produces one driverParams map per config in input order; an empty list yields an empty
         * list.
         */
        fun toDriverParamsList(wirelessConfigs: List<Wireless>): List<Map<String, Any>> {
            val result = mutableListOf<Map<String, Any>>()
            wirelessConfigs.forEach {
                result.add(it.driverParams)
            }
            return result
        }

        /**
         * Pushes each config's toJsObjectMap in input order into a new bridge array.
         */
        fun toJsObjectReadableArray(wirelessConfigs: List<Wireless>): ReadableArray {
            return Arguments.createArray().also {
                wirelessConfigs.forEach { wirelessConfig ->
                    it.pushMap(wirelessConfig.toJsObjectMap())
                }
            }
        }
    }
}
