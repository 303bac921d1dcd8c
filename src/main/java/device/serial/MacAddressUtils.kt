package device.serial

/**
 * MAC address text as the app stores and compares it: upper-case hex pairs joined by ':'.
 */
object MacAddressUtils {

    /**
     * Drops every character that is not a hex digit and groups the rest by two, so
     * "aa-bb-cc-dd-ee-ff" and "aabb.ccdd.eeff" both become "AA:BB:CC:DD:EE:FF".
     */
    fun formatMacAddress(macAddress: String): String {
        val hex = macAddress.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }.uppercase()
        return hex.chunked(2).joinToString(":")
    }

    /**
     * True for the virtual controller address the master AP derives from its subnet mask:
     * 0E, then the four mask bytes, then the last octet (see [ContentRules.macFromSubnet]).
     */
    fun isWlcMacAddress(macAddress: String): Boolean {
        val bytes = formatMacAddress(macAddress).split(":")
        if (bytes.size != 6 || bytes[0] != "0E") {
            return false
        }
        val mask = bytes.subList(1, 5).fold(0L) { acc, byte -> (acc shl 8) or byte.toLong(16) }
        // A subnet mask is a run of one bits followed by zero bits only.
        val inverted = mask.inv() and 0xFFFFFFFFL
        return mask != 0L && (inverted and (inverted + 1)) == 0L
    }
}
