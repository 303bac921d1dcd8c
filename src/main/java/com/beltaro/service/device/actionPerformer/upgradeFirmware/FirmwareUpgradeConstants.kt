/*
 * Holds Long compile-time timing constants in a companion object, read as
 * FirmwareUpgradeConstants.maxRebootWaitTime without an instance.
 */
package com.beltaro.service.device.actionPerformer.upgradeFirmware

class FirmwareUpgradeConstants {
    companion object {
        /**
         * Each product is computed at compile time; 15 * 60L gives 900 as a Long.
         */
        const val maxRebootWaitTime = 15 * 60L
        const val cbwRebootWaitTime = 10 * 60L
        const val cbwMeshImageMajorActiveTime = 250L
        const val cbwMeshImageMinorActiveTime = 150L
        const val cbwSlaveRebootWaitTime = 6 * 60L
        const val cbwWifi6RebootWaitTime = 16 * 60L
        const val cbsRebootWaitTime = 6 * 60L
    }
}
