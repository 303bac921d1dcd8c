/*
 * Builds archive and log file names under a per-site prefix from dataDirectoryName, and deletes
 * downloaded files whose names start with that prefix, so every name it builds is covered by
 * deleteFiles.
 */
package device.serial

class TechSupportFiles {
    companion object Naming {
        fun deleteFiles(siteId: String) {
            val directoryName = dataDirectoryName(siteId)
            DownloadFiles.deleteFilesStartingWith(directoryName)
        }

        fun archiveName(siteId: String, hostname: String, deviceId: String): String {
            val directoryName = dataDirectoryName(siteId)
            return "${directoryName}_${deviceId}_$hostname.zip"
        }

        fun logFileName(siteId: String, pid: String, macAddress: String): String {
            val directoryName = dataDirectoryName(siteId)
            val extension = when {
                // A pid matched by isCbw gets a "_cbw.tgz" ending; any other pid gets ".txt".
                pid.isCbw() -> "_${macAddress}_${pid}_cbw.tgz"
                else -> "_${macAddress}_${pid}.txt"
            }

            // Colons are removed from the whole name, so a MAC such as AA:BB becomes AABB, and any
            // colons in siteId or pid go too.
            return "${directoryName}$extension".replace(":", "")
        }

        fun dataDirectoryName(siteId: String): String = "tech_support_data_$siteId"
    }
}
