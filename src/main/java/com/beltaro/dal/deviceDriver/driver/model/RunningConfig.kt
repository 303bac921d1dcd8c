/*
 * Builds the XML parameters for a "FileCopy" set request that copies the running configuration to
 * the startup configuration on the same unit. The enums supply the string codes that go into the
 * tags.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.Companion.generateXmlParamsWithTags
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.SectionField
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator.TagField

class RunningConfig {
    companion object {
        /**
         * Both source and destination are `Local` ("1"), the source file type is `RunningConfig`
         * ("2") and the destination file type is `StartupConfig` ("3").
         */
        fun getSaveRunningConfigXmlString(): String {
            val src = TeslaLocation.Local
            val dest = TeslaLocation.Local
            val sectionField = SectionField("FileCopy", SwitchTeslaXmlPostGenerator.Action.Set)
            val tagFieldList = listOf(
                TagField("srcLocation", src.value),
                TagField("srcFileType", TeslaFileType.RunningConfig.value),
                TagField("destLocation", dest.value),
                TagField("destFileType", TeslaFileType.StartupConfig.value)
            )

            return generateXmlParamsWithTags(sectionField, tagFieldList)
        }
    }

    /**
     * Each code is placed into tag text as a string. The enum name only labels the code.
     */
    enum class TeslaLocation(val value: String) {
        Local("1"),
        AnotherUnit("2"),
        Tftp("3"),
        Xmodem("4"),
        Scp("5"),
        Serial("6"),
        Http("7"),
        Https("8"),
        HttpXml("9"),
        HttpsXml("10")
    }

    /**
     * These codes are not contiguous, because "4" is absent, so a code cannot be derived from
     * `ordinal`.
     */
    enum class TeslaFileType(val value: String){
        Other("1"),
        RunningConfig("2"),
        StartupConfig("3"),
        RunningMibConfig("5"),
        StartupMibConfig("6"),
        BackupMibConfig("7"),
        Image("8"),
        Boot("9")
    }

}
