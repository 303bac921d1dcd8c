/*
 * Builds OkHttp multipart bodies from form-data descriptions, writes text files with POSIX
 * permissions, and unpacks zip archives into a folder. buildMultipartBody walks the FORMDATA list
 * and sorts each map by its keys. For file entries it calls resolveFile to choose between the
 * firmware and backup-config locations. The object keeps no state, so its methods can be called in
 * any order.
 */
package app.util

import driver.channel.SpecialParameter
import firmware.FirmwareFiles
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.ArrayList
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile

object FileHelper {

  /**
   * Only the presence of each key is checked, so a key mapped to null still qualifies; the later
   * safe casts catch the null.
   */
  private fun hasFileFields(m: Map<String, Any?>): Boolean {
    return m.keys.contains("name") &&
      m.keys.contains("fileType") &&
      m.keys.contains("fileName") &&
      m.keys.contains("contentType")
  }

  private fun hasValueFields(m: Map<String, Any?>): Boolean {
    return m.keys.contains("name") &&
      m.keys.contains("value")
  }

  /**
   * Only FirmwareImage goes to FirmwareFiles; every other FileType resolves to a config backup
   * file (BackupConfigFiles).
   */
  fun resolveFile(name: String, type: FileType): File {
    return if (type == FileType.FirmwareImage) {
      FirmwareFiles.getFile(name)
    } else {
      BackupConfigFiles.getBackupFile(name)
    }
  }

  /**
   * Builds a multipart form body from the FORMDATA entry of specialParams.
   * @param [specialParams] the special parameters of the request.
   * @return the multipart body, or null when there is no form data.
   */
  fun buildMultipartBody(specialParams: Map<SpecialParameter, Any?>?): MultipartBody? {
    // A null map, a missing FORMDATA entry, or one that is not an ArrayList all return null before
    // any builder is created.
    if (specialParams == null || specialParams[SpecialParameter.FORMDATA] !is ArrayList<*>) {
      return null
    }

    (specialParams[SpecialParameter.FORMDATA] as? ArrayList<*>)?.run {
      val multipartBuilder = MultipartBody.Builder()
      var hasParts = false

      for (rawFormData in this) {
        val formData: Map<String, Any?> = rawFormData as Map<String, Any?>
        val name = formData["name"] as? String

        // An entry with all four file keys becomes a file part even if it also has a value key;
        // the name/value check runs only otherwise.
        if (hasFileFields(formData)) {
          // A missing or non-string fileType falls back to "none" before FileType.fromRawValue.
          val fileType = FileType.fromRawValue(formData["fileType"] as? String ?: "none")
          val fileName = formData["fileName"] as? String
          val contentType = formData["contentType"] as? String
          val file: File? = fileName?.run { resolveFile(this, fileType) }
          // An unparsable contentType gives a null media type, so the part is sent without a
          // Content-Type header.
          val mediaType: MediaType? = contentType?.run { this.toMediaTypeOrNull() }

          // Only file entries set the form type; a body built from value entries alone keeps the
          // builder's default type.
          multipartBuilder.setType(MultipartBody.FORM)

          if (file != null && name != null) {
            multipartBuilder.addFormDataPart(name, fileName, file.asRequestBody(mediaType))
            hasParts = true
          }
        } else if (hasValueFields(formData)) {
          val value = formData["value"] as? String

          if (value != null && name != null) {
            multipartBuilder.addFormDataPart(name, String(value.toByteArray(Charsets.UTF_8), Charsets.UTF_8))
            hasParts = true
          }
        }
      }

      // hasParts records whether any entry added a part, so a list with no usable entries, such as
      // one map holding only "name", returns null. OkHttp's build() would throw on a body with no
      // parts.
      return if (hasParts) multipartBuilder.build() else null
    }

    return null
  }

  /**
   * Read access is always granted to owner, group and others, giving 444 when isReadOnly is true;
   * otherwise write and execute are added for all three, giving 777. The parent directory must
   * already exist.
   */
  fun saveContent(content: String, file: File, isReadOnly: Boolean = false) {
    val files = hashSetOf(
      PosixFilePermission.OWNER_READ,
      PosixFilePermission.GROUP_READ,
      PosixFilePermission.OTHERS_READ
    )
    if (!isReadOnly) {
      files.add(PosixFilePermission.OWNER_WRITE)
      files.add(PosixFilePermission.OWNER_EXECUTE)
      files.add(PosixFilePermission.GROUP_WRITE)
      files.add(PosixFilePermission.GROUP_EXECUTE)
      files.add(PosixFilePermission.OTHERS_WRITE)
      files.add(PosixFilePermission.OTHERS_EXECUTE)
    }
    if (!file.exists()) {
      file.createNewFile()
    }

    file.writeText(content)
    Files.setPosixFilePermissions(file.toPath(), files)
  }

  /**
   * Extracts a zip file into the specified destination folder.
   * @param [zipFile] the File object pointing to the zip file to extract.
   * @param [descFolder] the location to put the extracted files.
   */
  @Throws(ZipException::class, IOException::class)
  fun extractZip(zipFile: File, descFolder: File) {
    val buffer = ByteArray(1024 * 8)
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    // The trailing separator makes the prefix test exact: for destination /data/out, an entry
    // resolving to /data/out2/x does not match /data/out/.
    val destinationPath = descFolder.canonicalPath + File.separator
    val zip = ZipFile(zipFile)
    try {
      val entries: Enumeration<*> = zip.entries()
      while (entries.hasMoreElements()) {
        val entry: ZipEntry = entries.nextElement() as ZipEntry
        val entryName = entry.name
        try {
          inputStream = zip.getInputStream(entry)
          // canonicalPath collapses "..", so an entry named ../x resolves beside the folder and is
          // rejected. The ZipException ends the whole extraction and leaves earlier entries on
          // disk.
          val f = File(descFolder, entryName)
          // Refuse entries whose path would leave the destination folder
          if (!f.canonicalPath.startsWith(destinationPath)) {
            throw ZipException("Entry is outside of the target folder: $entryName")
          }
          if (entry.isDirectory) {
            f.mkdirs()
            continue
          }
          f.parentFile?.mkdirs()
          f.createNewFile()
          outputStream = FileOutputStream(f)
          while (true) {
            val numRead = inputStream.read(buffer)
            if (numRead <= 0) break
            outputStream.write(buffer, 0, numRead)
          }
        } finally {
          inputStream?.close()
          outputStream?.close()
        }
      }
    } finally {
      zip.close()
    }
  }
}
