package ui.blockui

/**
 * Lists block UI kinds, each carrying the string sent as blockUIType.
 */
enum class BlockUIType(private val value: String) {
    Location("location"),
    UserLocation("userLocation"),
    ConnectMgmtSSID("connectMgmtSSID"),
    ConnectSSID("connectSSID");

    fun getValue(): String {
        return value
    }
}
