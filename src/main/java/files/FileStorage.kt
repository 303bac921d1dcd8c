package files

import device.serial.DownloadFiles
import java.io.File

/**
 * Writes data received from a device into the app's download folder, where the show-tech
 * lookups (ShowTechService) find it by name.
 */
object FileStorage {
    /**
     * Writes [data] to the file [fileName] in the download folder, replacing an older file of
     * that name, and returns the file.
     */
    fun saveDataToFile(data: ByteArray, fileName: String): File {
        val file = DownloadFiles.instance.getFile(fileName)
        file.parentFile?.mkdirs()
        file.writeBytes(data)
        return file
    }
}
