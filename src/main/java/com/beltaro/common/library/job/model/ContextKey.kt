/*
 * Names the string entries in a job's shared context map, which holds only strings. Each
 * ContextKey wraps a raw string that ContextOperable uses as the map key. The companion builds
 * keys from plain strings, scopes a key to an action name or marks it as customized, and holds one
 * predefined key for each context value the jobs share.
 */
package com.beltaro.common.library.job.model

/**
 * As a data class, equality and hashing compare rawValue, so two keys built separately from the
 * same string are equal. The raw string is private and readable only through key.
 */
data class ContextKey(private val rawValue: String) : ContextKeyable {

    /**
     * Returns the raw string unchanged. ContextOperable looks up and stores values in its data map
     * under exactly this string.
     */
    override val key: String
        get() = rawValue

    companion object {
        fun buildKey(key: String): ContextKey {
            return ContextKey(key)
        }

        /**
         * Combine action name and key to give unique context
         * @param actionName [String] name of the action
         * @param key [ContextKey] key used to find the value of its context
         */
        fun combineActionKey(actionName: String, key: ContextKey): ContextKey {
            // Joins the action name and the key with an underscore: for action "upgrade" and key
            // siteId, the result is "upgrade_siteId". This gives each action its own entry for a
            // shared key name.
            return ContextKey("${actionName}_${key.key}")
        }

        /**
         * Create context with custom value with key as "customized_[key]"
         * @param key [String] customized value
         */
        fun customize(key: String): ContextKey {
            // For key "a", the result is "customized_a", which equals
            // combineActionKey("customized", ContextKey("a")). Both calls therefore address the
            // same context entry.
            return ContextKey("customized_$key")
        }

        /**
         * These keys are created once, when the companion is initialized. Each key's string equals
         * its property name, so a value added under ContextKey.site can also be read with
         * getRaw("site").
         */
        val site = buildKey("site")
        val siteId = buildKey("siteId")
        val device = buildKey("device")
        val wlc = buildKey("wlc")
        val masterAp = buildKey("masterAp")
        val deviceList = buildKey("deviceList")

        // Software Upgrade
        val firmwareImageList = buildKey("firmwareImageList")
        val downloadUrlInfoList = buildKey("downloadUrlInfoList")
        val firmwareType = buildKey("firmwareType")
        val localFirmwareFileName = buildKey("localFirmwareFileName")
        val uploadedFileName = buildKey("uploadedFileName")
        val rebootedDevice = buildKey("rebootedDevice")
        val waitTime = buildKey("waitTime")
        val expectedWaitTime = buildKey("expectedWaitTime")
        val ssidIndex = buildKey("ssidIndex")
        val isRebootForFirmwareUpgrade = buildKey("isRebootForFirmwareUpgrade")

        val fileInfo = buildKey("fileInfo")
        val userName = buildKey("userName")
        val siteConfig = buildKey("siteConfig")
        val oldMgmtSsidName = buildKey("oldMgmtSsidName")
        val ipAddress = buildKey("ipAddress")
        val deviceName = buildKey("deviceName")
        val macAddressWhiteList = buildKey("macAddressWhiteList")
        val isDeleteDeviceSsidsExceptMgmtSsid = buildKey("isDeleteDeviceSsidsExceptMgmtSsid")
        val hostname = buildKey("hostname")
        val isDeviceRebooting = buildKey("isDeviceRebooting")
        val port = buildKey("port")
        val autoPassword = buildKey("autoPassword")
        val vlanList = buildKey("vlanList")
        val wirelessList = buildKey("wirelessList")
        val dns = buildKey("dns")
        val ntps = buildKey("ntps")
        val timezone = buildKey("timezone")
        val isRfMonitoringEnabled = buildKey("isRfMonitoringEnabled")
        val alreadyHasConflict = buildKey("alreadyHasConflict")
        val isFullConfigCheck = buildKey("isFullConfigCheck")
        val apConfig = buildKey("apConfig")
        val switchConfigs = buildKey("switchConfigs")
        val isAddBrownFieldDevices = buildKey("isAddBrownFieldDevices")

        // CBD ShowTech
        val createCBDShowTechJobEndPoint = buildKey("createCBDShowTechJobEndPoint")
        val checkCBDShowTechJobEndPoint = buildKey("checkCBDShowTechJobEndPoint")
        val downloadCBDShowTechFileEndPoint = buildKey("downloadCBDShowTechFileEndPoint")
        val cbdJobId = buildKey("cbdJobId")
        val deviceId = buildKey("deviceId")
        val showTechFileName = buildKey("showTechFileName")
        val showTechFilePath = buildKey("showTechFilePath")

        val targetSsidName = buildKey("targetSsidName")
        val targetSsidCipher = buildKey("targetSsidCipher")
        val isOnlyChooseMgmtWifi = buildKey("isOnlyChooseMgmtWifi")
    }
}
