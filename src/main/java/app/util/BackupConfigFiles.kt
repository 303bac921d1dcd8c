/*
 * Keeps config backups as files in a "BackupConfigs" folder under the app's files directory. Every
 * read, write and delete resolves the file through getBackupFolder, which creates the folder when
 * it is missing. If that creation fails, it only logs a warning.
 */
package app.util

import com.beltaro.MainApplication
import com.beltaro.common.utility.extension.formatToString
import com.dravifen.CiscoLogger
import java.io.File
import java.io.IOException
import java.util.Locale

class BackupConfigFiles {
    companion object {
        private fun getBackupFolder(): File {
            val backupFolder = File(MainApplication.instance.filesDir, "BackupConfigs")
            if (!backupFolder.isDirectory) {
                if (!backupFolder.mkdirs()) {
                    CiscoLogger.logCore.logWarning(Companion::class.java.simpleName, "create backup configs folder failed")
                }
            }
            return backupFolder
        }

        /**
         * The colons are stripped and a yyyyMMddHHmmss stamp is appended. For example,
         * "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF_" plus 14 digits, with ".txt" added only when
         * isReadOnly is true.
         */
        fun buildBackupFileName(macAddress: String, isReadOnly: Boolean): String {
            // delete ':' in mac address
            val macAddr = macAddress.split(":").joinToString("")
            var fileName = "$macAddr${'_'}${java.util.Date().formatToString("yyyyMMddHHmmss", Locale.US)}"
            if (isReadOnly) {
                fileName += ".txt"
            }
            return fileName
        }

        /**
         * This throws if the file is missing or cannot be read.
         */
        @Throws(IOException::class)
        fun readBackup(filename: String): String {
            return getBackupFile(filename).readText()
        }

        fun getBackupFile(filename: String): File {
            return File(getBackupFolder(), filename)
        }

        /**
         * Returns false when the file does not exist or cannot be deleted.
         */
        fun deleteBackup(filename: String): Boolean {
            return getBackupFile(filename).delete()
        }

        fun writeBackup(content: String, fileName: String, isReadOnly: Boolean) {
            val file = getBackupFile(fileName)
            FileHelper.saveContent(content, file, isReadOnly)
        }
    }
}
