/*
 * Wraps one log message string; toString prints the class name as "Message".
 */
package logging

data class Message2(
        val message: String
) {
    override fun toString(): String = "Message(message=$message)"
}
