package com.beltaro.service.device

import com.beltaro.features.device.model.BackupConfig

/**
 * Orders backup configs by creation date, newest first
 *
 */
internal class BackupConfigDateComparator : Comparator<BackupConfig> {
    /**
     * The arguments are swapped, B before A, to give descending order with the newest first.
     */
    override fun compare(configA: BackupConfig, configB: BackupConfig) =
        compareValues(configB.createdDate, configA.createdDate)
}
