/*
 * Models one switch port and moves it between three forms: JSON from the device layer, a React
 * Native map for JavaScript, and XML parameter strings built with SwitchTeslaXmlPostGenerator for
 * set requests. The Builder fills a Port from JSON along two separate paths. One reads identity,
 * layout, speed and status; the other reads name, mode and VLAN settings. Each path leaves the
 * other path's fields at their current values. toJsObjectMap sends the whole port to JavaScript.
 * fromJsPortModeAndVlanInfoMap brings mode and VLAN edits back, and portModeWithVlanXmlString
 * turns them into switch request XML.
 */
package com.beltaro.features.device.model

import com.beltaro.common.utility.json.GsonUtils
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.dravifen.CiscoLogger
import org.json.JSONObject

/**
 * All properties are mutable and take part in data-class equality. The builder never reads txBytes
 * or rxBytes, so they stay "0" unless assigned directly.
 */
data class Port (
    var index: Int = 0,
    var unit: Int = 1,
    var name: String = "",
    var row: Int = 0,
    var column: Int = 0,
    var speed: String = "",
    var actualSpeed: String = "",
    var type: PortType = PortType.Regular,
    var operStatus: PortStatus = PortStatus.Unknown,
    var adminStatus: PortStatus = PortStatus.Unknown,
    var portMode: PortMode = PortMode.Access,
    var accessVlanId: String = "",
    var txBytes: String = "0",
    var rxBytes: String = "0",
    var trunkNativeVlanId: String = "",
    var trunkVlans: String = ""
): JsObjectable {
    /**
     * Holds a single Port created when the Builder is constructed. build returns that same
     * instance, so any buildFrom call made after build changes the Port already handed out.
     */
    class Builder() {
        private var port = Port()

        fun build(): Port {
            return this.port
        }

        /**
         * optInt and optString return 0 or "" for missing keys, so an absent "unit" becomes 0
         * rather than the constructor default of 1. Mode and VLAN fields are not touched here.
         */
        fun buildFromPort(jsonObject: JSONObject): Builder {
            this.port.index = jsonObject.optInt("index")
            this.port.unit = jsonObject.optInt("unit")
            this.port.name = jsonObject.optString("name")
            this.port.row = jsonObject.optInt("row")
            this.port.column = jsonObject.optInt("column")
            this.port.speed = jsonObject.optString("speed")
            this.port.actualSpeed = jsonObject.optString("actualSpeed")

            val type = jsonObject.optString("type")
            // Matches the JSON string against each PortType rawValue. A value with no match falls
            // back to Regular instead of failing.
            this.port.type = PortType.values().firstOrNull { it.rawValue == type } ?: PortType.Regular

            val operStatus = jsonObject.optString("operStatus")
            // The same fallback applies to both status fields: an unrecognised string becomes
            // Unknown.
            this.port.operStatus = PortStatus.values().firstOrNull { it.rawValue == operStatus } ?: PortStatus.Unknown
            val adminStatus = jsonObject.optString("adminStatus")
            this.port.adminStatus = PortStatus.values().firstOrNull { it.rawValue == adminStatus } ?: PortStatus.Unknown

            return this
        }

        /**
         * Reads the name and mode first, then only the VLAN keys for that mode. The access fields
         * and the trunk fields are never both filled by one call.
         */
        fun buildFromPortModeAndVlanInfo(jsonObject: JSONObject): Builder {
            this.port.name = jsonObject.optString("name")
            val portMode = jsonObject.optString("portMode")
            // An unmatched mode becomes Access, so such input still has its accessVlanId read.
            this.port.portMode = PortMode.values().firstOrNull { it.rawValue == portMode } ?: PortMode.Access

            when(this.port.portMode) {
                PortMode.Access -> {
                    this.port.accessVlanId = jsonObject.optString("accessVlanId")
                }
                PortMode.Trunk -> {
                    this.port.trunkNativeVlanId = jsonObject.optString("trunkNativeVlanId")
                    this.port.trunkVlans = jsonObject.optString("trunkVlans")
                }
                else -> {}
            }


            return this
        }
    }

    companion object {
        /**
         * Uses a fresh Builder on each call, so returned ports never share state.
         */
        fun fromPortModeAndVlanInfo(jsonObject: JSONObject): Port {
            return Builder().buildFromPortModeAndVlanInfo(jsonObject).build()
        }

        /**
         * Converts the JavaScript map to a HashMap, serialises it with Gson and parses it back as
         * a JSONObject. This lets JavaScript input reuse the same JSON parsing path as device
         * data.
         */
        fun fromJsPortModeAndVlanInfoMap(map: ReadableMap): Port {
            val jsonStr = GsonUtils.defaultGson.toJson(map.toHashMap())
            return fromPortModeAndVlanInfo(JSONObject(jsonStr))
        }

        /**
         * Produces a single-entry Set on the Standard802_3List section. adminState is "1" when
         * enable is true and "2" when it is false, keyed by interfaceName.
         */
        fun toEnableDisableSetParamsString(portName: String, enable: Boolean): String {
            val setPortName = SwitchTeslaXmlPostGenerator.TagField(
                "interfaceName",
                portName
            )
            val setPortAdminStatus = SwitchTeslaXmlPostGenerator.TagField(
                "adminState",
                if (enable) "1" else "2"
            )
            return SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
                SwitchTeslaXmlPostGenerator.SectionField(
                    "Standard802_3List",
                    SwitchTeslaXmlPostGenerator.Action.Set,
                ),
                SwitchTeslaXmlPostGenerator.generateEntrys(
                    "Entry",
                    listOf(
                        listOf(
                            setPortName,
                            setPortAdminStatus
                        )
                    )
                )
            )
        }
    }

    /**
     * Recomputed on every read from the current field values. It is null for any mode other than
     * Access or Trunk, so callers must handle null.
     */
    val portModeWithVlanXmlString: String? get() {
        val setPortName = SwitchTeslaXmlPostGenerator.TagField("interfaceName", this.name)
        // Both branches below reuse this mode tag and the interfaceName tag.
        val setPortModeField = SwitchTeslaXmlPostGenerator.TagField(
            "switchportModeAdmin",
            this.portMode.switchPortModeAdmin
        )
        return when(this.portMode) {
            // Access needs one Set entry carrying the name, the mode and accessPVID taken from
            // accessVlanId.
            PortMode.Access -> {
                val setVLANInterfaceISLisSectionField = SwitchTeslaXmlPostGenerator.SectionField(
                    sectionName = "VLANInterfaceISList",
                    action = SwitchTeslaXmlPostGenerator.Action.Set
                )
                val setAccessVlanId = SwitchTeslaXmlPostGenerator.TagField(
                    "accessPVID",
                    this.accessVlanId
                )

                SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
                    setVLANInterfaceISLisSectionField,
                    SwitchTeslaXmlPostGenerator.generateEntrys(
                        "Entry",
                        listOf(
                            listOf(
                                setPortName,
                                setPortModeField,
                                setAccessVlanId
                            )
                        )
                    )
                )
            }
            // The delete entry always uses the fixed range "2-4094", whatever trunkVlans holds.
            PortMode.Trunk -> {
                // First remove all trunk member VLANs, then set the native VLAN and members
                val postXml1 = SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
                    SwitchTeslaXmlPostGenerator.SectionField(
                        sectionName = "VLANInterfaceISList",
                        action = SwitchTeslaXmlPostGenerator.Action.Delete
                    ),
                    SwitchTeslaXmlPostGenerator.generateEntrys(
                        "Entry",
                        listOf(
                            listOf(
                                setPortName,
                                SwitchTeslaXmlPostGenerator.TagField("trunkMemberVLANs", "2-4094")
                            )
                        )
                    )
                )
                // When trunkVlans is empty, the trunkMemberVLANs tag is left out and only the
                // native VID is set. For example, trunkVlans "10,20" adds the tag, while "" yields
                // three tags.
                val setTagFields = if (this.trunkVlans.isEmpty())
                    arrayOf(setPortName,
                        setPortModeField,
                        SwitchTeslaXmlPostGenerator.TagField(
                            "trunkNativeVID",
                            this.trunkNativeVlanId))
                else
                    arrayOf(setPortName,
                        setPortModeField,
                        SwitchTeslaXmlPostGenerator.TagField(
                            "trunkNativeVID",
                            this.trunkNativeVlanId),
                        SwitchTeslaXmlPostGenerator.TagField("trunkMemberVLANs", this.trunkVlans))
                // Targets the same VLANInterfaceISList section as the delete, with a single entry
                // built from the chosen tags.
                val postXml2 = SwitchTeslaXmlPostGenerator.generateXmlParamsWithEntrys(
                    SwitchTeslaXmlPostGenerator.SectionField(
                        sectionName = "VLANInterfaceISList",
                        action = SwitchTeslaXmlPostGenerator.Action.Set
                    ),
                    SwitchTeslaXmlPostGenerator.generateEntrys(
                        "Entry",
                        listOf(setTagFields.toList())
                    )
                )

                // Merges the two fragments into one parameter string. The list order, postXml1
                // then postXml2, is what carries the delete-then-set sequence.
                SwitchTeslaXmlPostGenerator.generateSeveralActionXmlParamsByMerge(
                    listOf(
                        postXml1,
                        postXml2
                    )
                )
            }
            else -> {
                // Logs an assertion and returns null, so no XML is ever produced for unsupported
                // modes.
                CiscoLogger.logAssert(Port::class.java.simpleName, "not supported portModeWithVlanXmlString, should not generate this")
                null
            }
        }
    }

    /**
     * Writes every property into a new writable map, with each enum sent as its rawValue. The keys
     * match those the Builder reads back, and rxBytes and txBytes are sent even though no builder
     * path reads them.
     */
    override fun toJsObjectMap(): ReadableMap {
        return Arguments.createMap().apply {
            this.putInt("index", index)
            this.putInt("unit", unit)
            this.putString("name", name)
            this.putInt("row", row)
            this.putInt("column", column)
            this.putString("speed", speed)
            this.putString("actualSpeed", actualSpeed)
            this.putString("type", type.rawValue)
            this.putString("operStatus", operStatus.rawValue)
            this.putString("adminStatus", adminStatus.rawValue)
            this.putString("portMode", portMode.rawValue)
            this.putString("accessVlanId", accessVlanId)
            this.putString("trunkNativeVlanId", trunkNativeVlanId)
            this.putString("trunkVlans", trunkVlans)
            this.putString("rxBytes", rxBytes)
            this.putString("txBytes", txBytes)
        }
    }
}
