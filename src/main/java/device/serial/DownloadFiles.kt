package device.serial

import com.beltaro.MainApplication
import java.io.File

/**
 * The folder under the app's files folder where files downloaded from devices and servers
 * (show-tech logs and archives) are kept by name.
 */
object DownloadFiles {
    private const val FOLDER_NAME = "Downloads"

    val instance: DownloadFiles
        get() = this

    fun directory(): File {
        val folder = File(MainApplication.appContext.filesDir, FOLDER_NAME)
        if (!folder.isDirectory) {
            folder.mkdirs()
        }
        return folder
    }

    /**
     * The file of this name in the folder; it may not exist.
     */
    fun getFile(name: String): File = File(directory(), name)

    fun fileFor(name: String): File = getFile(name)

    /**
     * The target of a download: an older file of the same name is removed first, so the file only
     * exists once the new download has written it.
     */
    fun resolveFile(name: String): File {
        val file = getFile(name)
        if (file.exists()) {
            file.delete()
        }
        return file
    }

    /**
     * Deletes every file in the folder whose name starts with the prefix.
     */
    fun deleteFilesStartingWith(prefix: String) {
        directory().listFiles()
            ?.filter { it.isFile && it.name.startsWith(prefix) }
            ?.forEach { it.delete() }
    }
}
