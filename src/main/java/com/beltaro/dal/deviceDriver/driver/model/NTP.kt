/*
 * Models one NTP server address as a Realm-stored entry and converts it between the JSON and map
 * shapes used by the React Native layer and by device drivers. Builder reads the server string
 * from JSON under "ntpServer" for React Native data or under "address" for driver data. Companion
 * functions turn lists of entries into driver request payloads: a nested map for AP and CBS220
 * drivers, and an XML string for switch drivers built with SwitchTeslaXmlPostGenerator. Equality,
 * hashing and matching compare only ntpServer.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.common.utility.extension.getNullableString
import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.Action
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.Companion.generateEntrys
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.Companion.generateSeveralActionXmlParamsByMerge
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.Companion.generateXmlParams
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.Companion.generateXmlParamsWithEntrys
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.SectionField
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.TagField
import com.beltaro.features.device.model.JsObjectable
import com.beltaro.features.device.model.readableArray
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Required
import org.json.JSONObject

open class NTP(
    // order by: ntpServer
    @Required
    open var ntpServer: String = ""
) : RealmObject(), JsObjectable, ConfigMatchable {

    override val stringKeyForOrderList: String
        get() = "ntpServer"

    /**
     * Both equals and hashCode use only ntpServer, so two entries with the same address are equal
     * and hash alike, which keeps hash-based collections consistent.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            !is NTP -> false
            else -> ntpServer == other.ntpServer
        }
    }

    override fun hashCode(): Int {
        return ntpServer.hashCode()
    }

    /**
     * Applies the same rule as equals, and any argument that is not an NTP gives false.
     */
    override fun matchWith(another: Any): Boolean {
        return when (another) {
            !is NTP -> false
            else -> ntpServer == another.ntpServer
        }
    }

    override fun toJsObjectMap(): ReadableMap = Arguments.createMap().apply {
        putString("ntpServer", ntpServer)
    }

    class Builder {

        /**
         * Each Builder mutates a single NTP instance that build returns, so calling from again
         * after build changes the object already returned.
         */
        private val ntp = NTP()

        /**
         * When getNullableString returns null, ntpServer keeps its previous value, which is the
         * empty string for a fresh Builder.
         */
        private fun from(jsonObject: JSONObject, ntpServerKey: String): Builder {
            jsonObject.getNullableString(ntpServerKey)?.let {
                ntp.ntpServer = it
            }
            return this
        }

        fun fromRN(jsonObject: JSONObject): Builder = from(jsonObject, "ntpServer")

        /**
         * Driver JSON stores the server under "address" instead of "ntpServer".
         */
        fun fromDriver(jsonObject: JSONObject): Builder{
            return from(jsonObject, "address")
        }

        fun fromJsObjectMap(map: ReadableMap): Builder {
            // The ReadableMap is serialized to a JSON string with Gson and parsed again, so it
            // goes through the same "ntpServer" lookup as fromRN.
            val jsObject = GsonUtils.defaultGson.toJson(map.toHashMap())
            return fromRN(JSONObject(jsObject))
        }

        fun build(): NTP = ntp
    }


    companion object {

        /**
         * Key under which the NTP server list is passed to React Native.
         */
        const val RNParamKey = "ntpConfigs"

        /**
         * Each element is parsed by a fresh Builder; each result is copied into a fresh NTP so the
         * list holds separate entries.
         */
        private fun buildFromParamsList(jsonObjectList: List<JSONObject>, builderFunc: (JSONObject) -> Builder): List<NTP> {
            return mutableListOf<NTP>().apply {
                jsonObjectList.forEach { jsonObject ->
                    add(
                        NTP(
                            builderFunc(jsonObject)
                                .build()
                                .ntpServer
                        )
                    )
                }
            }
        }

        fun fromRNJsonObjectList(jsonObjectList: List<JSONObject>): List<NTP> = buildFromParamsList(jsonObjectList) { Builder().fromRN(it) }

        fun fromDriverParamsList(jsonObjectList: List<JSONObject>): List<NTP> = buildFromParamsList(jsonObjectList) { Builder().fromDriver(it) }

        fun buildNtpConfigsFromReadableArray(array: ReadableArray): RealmList<NTP> {
            val ntpConfigs = RealmList<NTP>()
            for (i in 0 until array.size()) {
                val map = array.getMap(i)
                // Unlike buildFromParamsList, each built object is added directly rather than
                // copied into a new NTP.
                ntpConfigs.add(Builder().fromJsObjectMap(map).build())
            }
            return ntpConfigs
        }

        fun toRNParamsList(ntps: List<NTP>): List<Map<String, Any>> = ntps.map { mapOf("ntpServer" to it.ntpServer) }

        /**
         * For entries "a" and "b" this returns {"new": {"enabled": true, "servers": [{"address":
         * "a"}, {"address": "b"}]}}, and enabled stays true even when the list is empty.
         */
        fun toApAndCBS220DriverSetParams(ntps: List<NTP>): Map<String, Any> {
            val servers = ntps.map { mapOf("address" to it.ntpServer) }
            return mapOf("new" to mapOf("enabled" to true, "servers" to servers))
        }

        /**
         * Produces only a RestoreAll action on SNTPServerTable, with no entries.
         */
        fun toSwitchDriverDefaultParams(): String {
            return generateXmlParams(
                SectionField(
                    "SNTPServerTable",
                    Action.RestoreAll
                )
            )
        }

        /**
         * The result merges a RestoreAll action and then a Set action on SNTPServerTable, in that
         * order. With an empty list, only the RestoreAll XML is returned, so no Set with zero
         * entries is built.
         */
        fun toSwitchDriverSetParams(ntps: List<NTP>): String {
            val xmlParams = mutableListOf<String>()
            val restoreAllParams = generateXmlParams(SectionField("SNTPServerTable", Action.RestoreAll))
            if (ntps.isEmpty()) {
                return restoreAllParams
            }
            xmlParams.add(restoreAllParams)
            // Each server becomes its own group holding a single IPAddress tag, so two servers
            // give two SNTPServerEntry groups.
            val groupTags = mutableListOf<List<TagField>>()
            ntps.forEach { ntp ->
                groupTags.add(
                    listOf(
                        TagField(
                            "IPAddress",
                            ntp.ntpServer
                        )
                    )
                )
            }
            val entrys = generateEntrys("SNTPServerEntry", groupTags)
            generateXmlParamsWithEntrys(
                SectionField(
                    "SNTPServerTable",
                    Action.Set
                ),
                entrys
            ).run {
                xmlParams.add(this)
            }
            return generateSeveralActionXmlParamsByMerge(xmlParams)!!
        }

        /**
         * Holds eight default server host names in one list instance that every caller shares.
         */
        val defaultNtps: List<NTP> = listOf(
            NTP(ntpServer = "0.ciscome.pool.ntp.org"),
            NTP(ntpServer = "1.ciscome.pool.ntp.org"),
            NTP(ntpServer = "2.ciscome.pool.ntp.org"),

            NTP(ntpServer = "time-a.timefreq.bldrdoc.gov"),
            NTP(ntpServer = "time-b.timefreq.bldrdoc.gov"),
            NTP(ntpServer = "time-c.timefreq.bldrdoc.gov"),
            NTP(ntpServer = "pool.ntp.org"),
            NTP(ntpServer = "time-pnp.cisco.com")
        )


        /**
         * Converts each entry with toJsObjectMap and pushes the results in list order.
         */
        fun toJsObjectNtpArray(ntps: List<NTP>): ReadableArray = Arguments.createArray().apply {
            ntps.forEach {
                pushMap(it.toJsObjectMap())
            }
        }

    }

}

/**
 * Inside apply, this refers to the new map, so this@toJsObjectMap is needed to reach the list
 * whose readableArray is stored under RNParamKey.
 */
fun <T : NTP> List<T>.toJsObjectMap(): ReadableMap {
    return Arguments.createMap().apply { this.putArray(NTP.RNParamKey, this@toJsObjectMap.readableArray) }
}
