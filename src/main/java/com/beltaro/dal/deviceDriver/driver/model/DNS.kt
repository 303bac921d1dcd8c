package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.common.utility.extension.getNullableJSONArray
import com.beltaro.common.utility.extension.getNullableString
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.beltaro.features.device.model.JsObjectable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmList
import io.realm.RealmObject
import org.json.JSONException
import org.json.JSONObject

/**
 * An RealmObject class that acts as a main class to manage the Domain Name Service info
 */
open class DNS: RealmObject, JsObjectable, ConfigMatchable {
    /**
     * An empty string means no domain name; isEmpty treats a whitespace-only name as empty too.
     */
    var domainName: String = ""
    /**
     * Order matters: index 0 is server 1, index 1 is server 2, and the switch preference is index
     * + 1.
     */
    var dnsServers: RealmList<String> = RealmList()

    /// The no-argument constructor of this class
    constructor()

    /// Clear all local cached data.
    fun clear() {
        domainName = ""
        dnsServers.clear()
    }

    /// Generate request body parameters for setting the DNS info of an AP driver; only the first DNS server is included
    fun getApDriverSetParams(): Map<String, Any> {
        // Only the first server is sent; with no servers the items list is empty.
        return mapOf("new" to mapOf("items" to dnsServers.take(1).map { mapOf("address" to it) }))
    }

    /// Return the first DNS server of the current instance whose value is from the dnsServers.first property
    fun getDnsServer1(): String? {
        return if (dnsServers.isEmpty()) null else dnsServers[0]
    }

    /// Return the 2nd DNS server of the current instance whose value is from the dnsServers[1] property
    fun getDnsServer2(): String? {
        return if (dnsServers.size > 1) dnsServers[1] else null
    }

    /// Generate request body parameters for setting the DNS servers and the domain name
    fun getDnsSetParams(): Map<String, Any> {
        // Unlike the AP variant, every server is sent, in list order, together with the domain
        // name.
        return mapOf("new" to mapOf("items" to dnsServers.map { (mapOf("address" to it)) } , "domain-name" to domainName))
    }

    /// Generate the parameters of the current instance with its own values, in the format used by the RN app
    fun getRnParams(): Map<String, Any> {
        // Missing servers become "" so all three keys are always present, matching toJsObjectMap.
        return mapOf("dnsDomainName" to domainName,
                "dnsServer1" to (getDnsServer1() ?: ""),
                "dnsServer2" to (getDnsServer2() ?: ""))
    }

    /// Return the key used to order lists of this config
    override val stringKeyForOrderList: String get() = "domainName"

    /// Generate the request body parameters for setting the domain name of a Tesla switch
    fun getSwitchDriverDomainNameSetParamsString(): String? {
        // Restore on the domainName tag comes first, then Set with the new value; the merge keeps
        // this order and may return null.
        return listOf(
                SwitchTeslaXmlPostGenerator.generateXmlParamsWithTag(SwitchTeslaXmlPostGenerator.SectionField("DNSGlobalSetting", SwitchTeslaXmlPostGenerator.Action.Restore),
                        SwitchTeslaXmlPostGenerator.TagField("domainName", null)),
                SwitchTeslaXmlPostGenerator.generateXmlParamsWithTag(SwitchTeslaXmlPostGenerator.SectionField("DNSGlobalSetting", SwitchTeslaXmlPostGenerator.Action.Set),
                        SwitchTeslaXmlPostGenerator.TagField("domainName", domainName))
        ).let { SwitchTeslaXmlPostGenerator.generateSeveralActionXmlParamsByMerge(it) }
    }

    /// Generate request body parameters for setting the DNS info of a Tesla switch
    fun getSwitchDriverSetParamsString(): String {
        // Always a single fixed IPv4 entry with preference 1, sent before the delete-all action.
        val dnsDeleteParams = SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
                SwitchTeslaXmlPostGenerator.SectionField("NameServerList", SwitchTeslaXmlPostGenerator.Action.Set),
                SwitchTeslaXmlPostGenerator.generateEntrys("Entry",
                        listOf(listOf(SwitchTeslaXmlPostGenerator.TagField("addrType", DNSIPVersion.IPV4.value), SwitchTeslaXmlPostGenerator.TagField("IPAddr", "8.8.8.8"), SwitchTeslaXmlPostGenerator.TagField("preference", "1")))))
        val dnsClearAllParams = SwitchTeslaXmlPostGenerator.generateXmlParams(SwitchTeslaXmlPostGenerator.SectionField("NameServerList", SwitchTeslaXmlPostGenerator.Action.DeleteAll))
        // With no servers, the request only sets the fixed entry and then deletes all entries.
        // Otherwise the new entries follow, e.g. ["a", "b"] gives preferences "1" and "2". The !!
        // throws if the merge returns null.
        return if (dnsServers.isEmpty())
            listOf(dnsDeleteParams, dnsClearAllParams).let {  SwitchTeslaXmlPostGenerator.generateSeveralActionXmlParamsByMerge(it)!! }
        else {
            val dnsSetParams = SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
                    SwitchTeslaXmlPostGenerator.SectionField("NameServerList", SwitchTeslaXmlPostGenerator.Action.Set),
                    SwitchTeslaXmlPostGenerator.generateEntrys("Entry",
                            dnsServers.toList().mapIndexed { index, value ->
                                listOf(SwitchTeslaXmlPostGenerator.TagField("addrType", DNSIPVersion.IPV4.value), SwitchTeslaXmlPostGenerator.TagField("IPAddr", value), SwitchTeslaXmlPostGenerator.TagField("preference", (index + 1).toString()))
                            }
                    ))
            listOf(dnsDeleteParams, dnsClearAllParams, dnsSetParams).let { SwitchTeslaXmlPostGenerator.generateSeveralActionXmlParamsByMerge(it)!! }
        }
    }

    /// Return a boolean value to indicate whether this instance is empty or not. The criteria to judge if it's empty is that it has no dns server and no domain name.
    fun isEmpty(): Boolean {
        // Blank server strings are not checked here; only the list size is.
        return dnsServers.isEmpty() && domainName.isBlank()
    }

    /// Return a boolean value to indicate whether the AP instance is using Umbrella DNS or not.
    /// Umbrella DNS is default DNS, and it uses empty dns array to represent itself
    fun isUsingUmbrella(): Boolean {
        // Only the server list is checked; the domain name plays no part.
        return dnsServers.isEmpty()
    }

    /// Remove the 3rd or more DNS infos from the current instance
    fun keepFirstTwoDns() {
        // Drops from the end, so the first two servers keep their order and their slots.
        while (dnsServers.size > 2)
            dnsServers.removeLast()
    }

    /// Return a boolean value to indicate whether the compared object is consistent with the standard object or not.
    /// The consistence test is based on
    /// 1. Domain name string should be exactly as same as each other
    /// 2. The related DNS servers arrays should contain the same IP addresses, regardless of their order.
    /// An object that is not a DNS instance never matches.
    ///
    /// - parameter another: the compared object
    ///
    /// - returns: boolean value to indicate whether those two objects are matched or not
    override fun matchWith(another: Any): Boolean {
        if (another is DNS) {
            if (domainName != another.domainName) {
                return false
            } else {
                // Sorted copies make order irrelevant: ["b", "a"] matches ["a", "b"]. Duplicates
                // still count, so ["a", "a"] does not match ["a"].
                if( dnsServers.toList().sorted() != another.dnsServers.toList().sorted() ) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /// Converts a DNS instance to its JsObject format, which can be used in RN app
    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().also {
            it.putString("dnsDomainName", domainName)
            it.putString("dnsServer1", getDnsServer1() ?: "")
            it.putString("dnsServer2", getDnsServer2() ?: "")
        }
    }

    /// Clas to build a DNS instance through several ways
    class Builder {
        /**
         * build returns this same instance, not a copy; each from* call adds servers to it again.
         */
        private var dns: DNS

        /// The default constructor
        init {
            dns = DNS()
        }

        /// Build a DNS instance
        ///
        /// - returns: a DNS instance line
        fun build(): DNS {
            return dns
        }

        /// Build a DNS instance from the raw dictionary value from the driver layer
        ///
        /// - parameter jsonObject: the dictionary object containing DNS-related info
        ///
        /// - returns: the Builder instance of current builder
        fun fromDriverDic(jsonObject: JSONObject): Builder {
            // A missing "items" array leaves the list untouched. Non-object items and missing or
            // blank addresses are skipped.
            jsonObject.getNullableJSONArray("items")?.let {
                val len = it.length()
                for (i in 0 until len) {
                    val obj: JSONObject? = it.get(i) as? JSONObject
                    obj?.let { item ->
                        val dnsServer = item.getNullableString("address")
                        if (dnsServer != null && !dnsServer.isBlank()) {
                            dns.dnsServers.add(dnsServer)
                        }
                    }
                }
            }
            return this
        }

        /// Build a DNS instance from a JsObject, which is basically transferred through mobile bridge (JSONObject <-> JsObject)
        ///
        /// - parameter map: the object containing DNS-related info
        ///
        /// - returns: the Builder instance of current builder
        @Throws(JSONException::class)
        fun fromJsObjectMap(map: ReadableMap): Builder {
            // The map is turned into a JSON string and parsed back, so the keys read by
            // fromJsonObject apply. Invalid JSON throws JSONException.
            return GsonUtils.Factory.getDefaultGson().toJson(map.toHashMap())!!.let {
                JSONObject(it)
            }.let {
                fromJsonObject(it)
            }
        }

        /// Build a DNS instance from a JSON object
        ///
        /// - parameter jsonObject: the JSON object containing DNS-related info
        ///
        /// - returns: the Builder instance of current builder
        fun fromJsonObject(jsonObject: JSONObject): Builder {
            // An absent key keeps the current domain name. If server 1 is blank, server 2 moves to
            // index 0.
            jsonObject.getNullableString("dnsDomainName")?.let { dns.domainName = it }
            jsonObject.getNullableString("dnsServer1")?.let {
                if ( it.isNotBlank() ) dns.dnsServers.add(it)
            }
            jsonObject.getNullableString("dnsServer2")?.let {
                if ( it.isNotBlank() ) dns.dnsServers.add(it)
            }
            return this
        }
    }
}
