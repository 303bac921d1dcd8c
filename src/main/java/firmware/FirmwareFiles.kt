package firmware

import com.beltaro.MainApplication
import java.io.File

/**
 * The folder under the app's files folder that holds firmware images: downloaded from the cloud,
 * unpacked from a bundle, and uploaded to devices from there.
 */
object FirmwareFiles {
    private const val FOLDER_NAME = "Firmware"

    fun directory(): File {
        val folder = File(MainApplication.appContext.filesDir, FOLDER_NAME)
        if (!folder.isDirectory) {
            folder.mkdirs()
        }
        return folder
    }

    /**
     * The image of this name in the folder; it may not exist.
     */
    fun getFile(name: String): File = File(directory(), name)

    /**
     * Marks an image as one the next step must produce: an older file of that name is removed, so
     * the file exists afterwards only if the step wrote it.
     */
    fun markRequired(name: String) {
        val file = getFile(name)
        if (file.exists() && !file.delete()) {
            throw java.io.IOException("Could not remove old firmware image $name")
        }
    }

    /**
     * Deletes the image; false when it did not exist or could not be deleted.
     */
    fun removeFile(filename: String): Boolean = getFile(filename).delete()
}
