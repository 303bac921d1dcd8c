/*
 * Numeric constants from 50,000 to 600,000; size300k alone is private.
 */
package errors

@Suppress("MemberVisibilityCanBePrivate", "unused")
object ErrorCodes {

    val size50k = 50_000

    val size100k = 100_000

    val size200k = 200_000

    private val size300k = 300_000

    val size400k = 400_000

    val size500k = 500_000

    val size600k = 600_000

}
