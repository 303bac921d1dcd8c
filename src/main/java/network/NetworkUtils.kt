package network

/**
 * Checks on network address text.
 */
object NetworkUtils {

    /**
     * True for a dotted IPv4 address: four decimal numbers from 0 to 255, e.g. "10.0.0.1".
     */
    fun isIpv4Address(address: String?): Boolean {
        if (address.isNullOrEmpty()) {
            return false
        }
        val parts = address.split(".")
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it.isDigit() } && part.toInt() <= 255
        }
    }
}
