/*
 * Hashes a byte array with SHA-256 and returns the digest as 64 lowercase hexadecimal characters.
 */
package com.beltaro.common.utility.extension

import java.security.MessageDigest

@Throws(exceptionClasses = [])
fun ByteArray.sha256() : String {
    return MessageDigest.getInstance("SHA-256").digest(this).fold("", { str, it -> str + "%02x".format(it) })
}
