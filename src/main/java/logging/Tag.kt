/*
 * Wraps one tag string; equality and hashing depend only on that string.
 */
package logging

data class Tag(
        val tag: String
)
