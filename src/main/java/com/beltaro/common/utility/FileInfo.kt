/*
 * Immutable record of a file's name, path and size, compared by value.
 */
package com.beltaro.common.utility

data class FileInfo(
    val fileName: String,
    val filePath: String,
    val fileSize: Long
)
