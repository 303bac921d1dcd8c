/*
 * Turns smart-port device detection types into tag fields for SwitchTeslaXmlPostGenerator,
 * producing one list of two fields per type.
 */
package com.beltaro.features.device.model

import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator

enum class SmartPortDeviceDetectionType(val value: String) {
    Host("7"),
    IpPhone("9"),
    IpPhoneDesktop("10"),
    TheSwitch("11"),
    Router("12"),
    WirelessAp("13");

    /**
     * Enabled gives autoProcessingEnable "1" and disabled gives "2". For example, Router with true
     * yields smartPortType "12" and autoProcessingEnable "1".
     */
    fun generateTagField(isEnabled: Boolean) : List<SwitchTeslaXmlPostGenerator.TagField> {
        return listOf(
            SwitchTeslaXmlPostGenerator.TagField("smartPortType", this.value),
            SwitchTeslaXmlPostGenerator.TagField("autoProcessingEnable", if (isEnabled) "1" else "2")
        )
    }

    companion object {
        /**
         * Keeps the input order and produces one two-field list for each pair.
         */
        fun generateTagFields(typeList: List<Pair<SmartPortDeviceDetectionType, Boolean>>) : List<List<SwitchTeslaXmlPostGenerator.TagField>> {
            return typeList.map {
                it.first.generateTagField(it.second)
            }
        }
    }
}
