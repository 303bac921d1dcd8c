package device.serial

import app.credential.CredentialManager
import app.credential.CredentialOption
import app.session.DeviceRepository
import com.beltaro.dal.deviceDriver.common.type.node.NodeType
import com.beltaro.features.device.model.Device

/**
 * Device rules the app applies by MAC address: the factory login and setup SSID of new devices,
 * master / mesh AP checks against the local store, and the virtual controller address.
 *
 * The factory login and the setup SSID are settings. The device defaults are not part of this
 * source, so they hold placeholders until the host sets the real values.
 */
object ContentRules {
    private const val CONTROLLER_MAC_PREFIX = "0E"
    private const val DEFAULT_SUBNET_MASK = "255.255.255.0"
    private const val DEFAULT_CONTROLLER_OCTET = "01"

    val instance: ContentRules
        get() = this

    /**
     * Factory login of a switch that has no stored credential (placeholders).
     */
    object LoginKeysHolder {
        @JvmStatic
        var userNameKey: String = "factory-user"

        @JvmStatic
        var passwordKey: String = "factory-password"

        fun formatMacAddress(macAddress: String): String = MacAddressUtils.formatMacAddress(macAddress)
    }

    val loginKeysHolder: LoginKeysHolder
        get() = LoginKeysHolder

    /**
     * The SSID an unconfigured access point broadcasts (placeholder).
     */
    object Settings {
        @JvmStatic
        var setupSsid: String = "setup-ssid"

        fun setupSsidName(): String = setupSsid
    }

    val settings: Settings
        get() = Settings

    fun defaultUserName(): String = LoginKeysHolder.userNameKey

    fun defaultPassword(): String = LoginKeysHolder.passwordKey

    /**
     * The stored device with this MAC address, or null.
     */
    fun findDevice(macAddress: String): Device? = DeviceRepository().findDevice(macAddress)

    fun getDevice(macAddress: String): Device? = findDevice(macAddress)

    /**
     * A controller always logs in with the master AP's credential; an access point does when the
     * stored device is the master AP.
     */
    fun isMasterAccessPoint(macAddress: String, nodeType: NodeType): Boolean {
        return when (nodeType) {
            NodeType.Wlc -> true
            NodeType.Wap -> findDevice(macAddress)?.isMasterAp == true
            else -> false
        }
    }

    /**
     * A stored access point that is not the master AP. Unknown devices give false.
     */
    fun isMeshOrSlaveAp(macAddress: String): Boolean {
        val device = findDevice(macAddress) ?: return false
        return device.isAccessPoint && !device.isMasterAp
    }

    /**
     * The controller address a master AP takes when nothing else is known, which many sites share.
     */
    fun isDefaultMac(macAddress: String): Boolean {
        return MacAddressUtils.formatMacAddress(macAddress) ==
            macFromSubnet(DEFAULT_SUBNET_MASK, DEFAULT_CONTROLLER_OCTET)
    }

    /**
     * A content id may stand for a node's MAC address unless it is the shared default address.
     */
    fun isPermitted(contentId: String): Boolean = !isDefaultMac(contentId)

    /**
     * Stores the login as the device's own credential for its site.
     */
    fun updateDevice(device: Device, userName: String, password: String) {
        val siteId = device.siteId ?: return
        CredentialManager.getInstance().getDeviceCredential(device.macAddress, device.getNodeType(), siteId).apply {
            setCredential(userName, CredentialOption.UserName)
            setCredential(password, CredentialOption.Password)
        }
    }

    /**
     * The last ':' group of a MAC address: "00:00:5E:00:01:01" gives "01". Null when there is none.
     */
    fun lastOctet(macAddress: String): String? {
        val octet = macAddress.substringAfterLast(':', "")
        return octet.ifEmpty { null }
    }

    /**
     * The virtual controller address for a subnet mask: "0E", the four mask bytes in hex, then the
     * octet. "255.255.255.0" and "01" give "0E:FF:FF:FF:00:01". Null for a mask that is not four
     * numbers from 0 to 255.
     */
    fun macFromSubnet(subnetMask: String, octet: String): String? {
        val parts = subnetMask.trim().split(".")
        if (parts.size != 4) {
            return null
        }
        val bytes = parts.map { it.toIntOrNull()?.takeIf { value -> value in 0..255 } ?: return null }
        val maskHex = bytes.joinToString(":") { String.format("%02X", it) }
        return "$CONTROLLER_MAC_PREFIX:$maskHex:${octet.uppercase()}"
    }
}
