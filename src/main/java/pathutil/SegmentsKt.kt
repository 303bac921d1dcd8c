/*
 * Finds which segment of a SegmentedByteString holds a byte position by binary-searching its
 * directory.
 */
package pathutil

import okio.SegmentedByteString

internal fun IntArray.binarySearchInts(value: Int, fromIndex: Int, toIndex: Int): Int {
    var low = fromIndex
    var high = toIndex - 1
    while (low <= high) {
        val mid = (low + high).ushr(1)
        val midValue = this[mid]
        when {
            midValue < value -> low = mid + 1
            midValue > value -> high = mid - 1
            else -> return mid
        }
    }

    // On a miss this returns -(insertion point) - 1, so inv() in segmentIndex recovers the
    // insertion point.
    return -low - 1
}

fun SegmentedByteString.segmentIndex(pos: Int): Int {
    val i = directory.binarySearchInts(pos + 1, 0, segments.size)
    return if (i >= 0) i else i.inv()
}
