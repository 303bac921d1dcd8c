package app.util

import java.io.File
import java.security.MessageDigest

/**
 * Returns the MD5 digest of this file's contents as a lowercase hex string.
 */
fun File.computeMd5(): String {
  val digest = MessageDigest.getInstance("MD5")
  return this.inputStream().use { fis ->
    val buffer = ByteArray(8192)
    var read: Int
    // Only the bytes read in each pass are hashed.
    while (fis.read(buffer).also { read = it } != -1) {
      digest.update(buffer, 0, read)
    }
    // Each byte becomes two hex digits, giving 32 characters for MD5's 16 bytes.
    digest.digest().joinToString("") { "%02x".format(it) }
  }
}
