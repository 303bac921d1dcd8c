/*
 * Extension functions on serial-number strings. One splits a string into groups joined by a
 * separator, and the rest classify a string by matching its prefix or pattern with a regular
 * expression. isCbs and isTeslaSerial also accept anything isLightSaberSerial matches.
 */
package device.serial

fun String.group(groupSize: Int = 3, separator: String = ":"): String {
    if (groupSize < 1 || length <= groupSize) {
        return this
    }

    // The first group is shortened so the tail keeps at least two characters: "ABCD" with size 3
    // gives "AB:CD", while "ABCDEFGH" gives "ABC:DEF:GH".
    val left = substring(0, minOf(maxOf(2, length - 2), groupSize))
    val remaining = substring(left.length, length)
    return "$left$separator${remaining.group(groupSize, separator)}"
}

fun String.isCbs(): Boolean = "^CBS.*\$".toRegex().matches(this) || this.isLightSaberSerial()

fun String.isCbw(): Boolean = "^CBW.*\$".toRegex().matches(this)

fun String.isCbwMesh(): Boolean = "^CBW.*A[C|X]M.*\$".toRegex().matches(this)

fun String.isEastman(): Boolean = "^(CBS220).*\$".toRegex().matches(this)

fun String.isLightSaberSerial(): Boolean = "^(C1[23]00).*\$".toRegex().matches(this)

fun String.isRv(): Boolean = "^RV.*\$".toRegex().matches(this)
fun String.isSxSfSgseries(): Boolean = "^S[XFG].*\$".toRegex().matches(this)

fun String.isTeslaSerial(): Boolean =
    "^(S[XFG][235]5).*\$".toRegex().matches(this) || "^(CBS[23][56]).*\$".toRegex().matches(this) || this.isLightSaberSerial()

fun String.isWifi6(): Boolean {
    return "^CBW15\\dAX.*\$".toRegex().matches(this)
}
