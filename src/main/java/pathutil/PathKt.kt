/*
 * Parses and normalizes byte-level paths that may use '/' or '\' separators. String.toPath and
 * Path.resolve both send their bytes through Buffer.normalize. It reads the root, splits the rest
 * into segments, drops '.' and empty segments, and resolves '..' when asked to. The extension
 * properties inspect a Path's bytes for its separator kind, last separator, root length and a
 * trailing '..'.
 */
package pathutil

import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import pathutil.Path

internal val slash = "/".encodeUtf8() // '/'
internal val backslash = "\\".encodeUtf8() // '\\'
private val separators = "/\\".encodeUtf8()
internal val dot = ".".encodeUtf8() // '.'
internal val dotDot = "..".encodeUtf8() // '..'

internal val Path.lastSeparatorIndex: Int
    get() = indexOfLastSeparator(this)

/**
 * Slash wins, because backslashes are searched for only when the path holds no '/' at all. For
 * 'a\b/c' the result is 3, the index of '/'.
 */
private fun indexOfLastSeparator(path: Path): Int {
    val lastSlashIndex = path.bytes.lastIndexOf(slash)
    if (lastSlashIndex != -1) return lastSlashIndex
    return path.bytes.lastIndexOf(backslash)
}

internal val Path.separator: ByteString?
    get() = findSeparator(this)

private fun findSeparator(path: Path): ByteString? {
    return when {
        path.bytes.indexOf(slash) != -1 -> slash
        path.bytes.indexOf(backslash) != -1 -> backslash
        else -> null
    }
}

internal val Path.endsWithDotDot: Boolean
    get() = hasDotDotTail(this)

/**
 * True for '..' itself or for paths ending in '/..' or '\..'. 'a..' fails because the byte before
 * the dots is not a separator.
 */
private fun hasDotDotTail(path: Path): Boolean {
    return path.bytes
        .endsWith(dotDot) &&
        (
            path.bytes.size == 2 ||
                path.bytes.rangeEquals(path.bytes.size - 3, slash, 0, 1) || // "/.."
                path.bytes.rangeEquals(path.bytes.size - 3, backslash, 0, 1)
        ) // "\.."
}

internal val Path.rootLength: Int
    get() = computeRootLength(this)

/**
 * Returns the byte count of the root, or -1 if there is none. '/x' gives 1 and '\x' gives 1.
 * '\\host\share' gives 6, the index of the backslash after host. 'C:\x' gives 3.
 */
private fun computeRootLength(path: Path): Int {
    if (path.bytes.size == 0) return -1

    // Handle a slash root. '/'
    if (path.bytes[0] == '/'.toByte()) return 1

    // Handle a back slash root '\' or a UNC root like '\\host'.
    if (path.bytes[0] == '\\'.toByte()) {
        if (path.bytes.size > 2 && path.bytes[1] == '\\'.toByte()) {
            val uncRootDelimiter = path.bytes.indexOf(backslash, 2)
            return if (uncRootDelimiter == -1) path.bytes.size else uncRootDelimiter
        }
        return 1
    }

    // Handle a volume letter root like 'C:\'.
    if (path.bytes.size > 2 && path.bytes[1] == ':'.toByte() && path.bytes[2] == '\\'.toByte()) {
        val c = path.bytes[0].toChar()
        // '{' and '[' are the characters just after 'z' and 'Z', so only ASCII letters pass.
        if ('a' <= c && c < '{' || 'A' <= c && c < '[') {
            return 3
        }
    }

    // No root.
    return -1
}

internal val String.separator: ByteString
    get() = toSeparator(this)

private fun toSeparator(s: String): ByteString {
    return when (s) {
        "/" -> slash
        "\\" -> backslash
        else -> throw IllegalArgumentException("not a directory separator: $s")
    }
}

private fun isVolumeRoot(buffer: Buffer, separator: ByteString): Boolean {
    if (separator != backslash) return false
    if (buffer.size < 2) return false
    if (buffer[1L] != ':'.toByte()) return false

    val c = buffer[0L].toChar()
    return c in 'a'..'z' || c in 'A'..'Z'
}

/**
 * Consumes this buffer. A '..' directly under an absolute root is always dropped. Otherwise, when
 * normalize is false, '..' segments are kept literally.
 */
internal fun Buffer.normalize(normalize: Boolean): Path {
    val result = Buffer()

    var separator: ByteString? = null

    // Number of separators at the start of the path.
    var leadingSeparatorCount = 0
    while (rangeEquals(0, slash) || rangeEquals(0, backslash)) {
        val readByte = readByte() // Consume the separator.
        separator = separator ?: readByte.toSeparator()
        leadingSeparatorCount++
    }

    val windowsSecondSlash = leadingSeparatorCount >= 2 && separator == backslash
    if (windowsSecondSlash) {
        // On Windows, take double-\ to mean "don't collapse.".
        result.write(separator!!)
        result.write(separator)
    } else if (leadingSeparatorCount > 0) {
        // On POSIX systems, repeated slashes are collapsed.
        result.write(separator!!)
    } else {
        // With no leading separator, the first separator inside the path picks the kind. A path
        // with no separator falls back to DIRECTORY_SEPARATOR.
        val nextSegmentIndex = indexOfElement(separators)

        separator = separator ?: when {
            nextSegmentIndex == -1L -> Path.DIRECTORY_SEPARATOR.separator
            else -> this[nextSegmentIndex].toSeparator()
        }

        // Keep a leading Windows volume letter.
        if (isVolumeRoot(this, separator)) {
            // For 'C:\x' the first separator is at index 2, so the three bytes 'C:\' are moved out
            // of this buffer into result.
            if (nextSegmentIndex == 2L) {
                // Preserve the separator. Write "C:\" instead of "C:".
                result.write(this, 3L)
            } else {
                // Drive-relative path. Write "C:".
                result.write(this, 2L)
            }
        }
    }

    // Anything written so far is a root, so drive-relative 'C:' also counts as absolute.
    val absolute = result.size > 0

    // Path segments that make up the result.
    val upDirQueue = mutableListOf<ByteString>()

    while (!exhausted()) {
        val segmentIndex = indexOfElement(separators)
        val segment = when (segmentIndex) {
            -1L -> {
                readByteString()
            }

            else -> {
                val result = readByteString(segmentIndex)
                readByte()
                result
            }
        }
        when (segment) {
            dotDot -> {
                // Otherwise, with normalize, '..' pops the previous segment unless that segment is
                // a kept '..'. A UNC host, the first segment, is never popped. For 'a/b/../c' the
                // queue goes [a], [a,b], [a], [a,c].
                if (absolute && upDirQueue.isEmpty()) {
                    // Nothing to go up to from the root.
                } else if (normalize && (absolute || upDirQueue.isNotEmpty() && upDirQueue.last() != dotDot)) {
                    // Keep the host element of a UNC path.
                    if (!(windowsSecondSlash && upDirQueue.size == 1)) {
                        upDirQueue.removeLastOrNull()
                    }
                } else {
                    upDirQueue += segment
                }
            }

            // Empty segments come from repeated separators, as in 'a//b'.
            dot, ByteString.EMPTY -> {}
            else -> upDirQueue += segment
        }
    }

    // Append path segments collected in 'upDirQueue' queue and produce the result.
    repeat(upDirQueue.size) {
        if (it > 0) result.write(separator!!)
        result.write(upDirQueue[it])
    }

    // With normalize, 'a/..' leaves nothing, so the result becomes '.'.
    if (result.size == 0L) {
        result.write(dot)
    }

    return Path(result.readByteString())
}

private fun Byte.toSeparator() = when (this) {
    '/'.toByte() -> slash
    '\\'.toByte() -> backslash
    else -> throw IllegalArgumentException("not a directory separator: $this")
}

internal fun Path.resolve(child: Path, normalize: Boolean): Path {
    if (child.isAbsolute || child.volumeLetter != null) {
        return child // A child with a root or a volume letter replaces this path.
    }

    // Prefers this path's separator, then the child's, then the platform default. No join
    // separator is written when this path is empty.
    val separator = this.separator ?: child.separator ?: Path.DIRECTORY_SEPARATOR.separator

    return Buffer().apply {
        write(this@resolve.bytes)
        when {
            size > 0 -> write(separator)
        }
        write(child.bytes)
    }.normalize(normalize)
}

internal fun String.toPath(normalize: Boolean): Path = Buffer().writeUtf8(this).normalize(normalize)
