package login

/**
 * Addresses of the day-0 form of a new master access point (guest VLAN and virtual controller
 * address). They are settings: the device defaults are not part of this source, so they are empty
 * until the host sets the real values.
 */
object LoginKeys {
    @JvmStatic
    var guestVlanIpAddress: String = ""

    @JvmStatic
    var guestVlanSubnetMask: String = ""

    @JvmStatic
    var guestVlanDefaultGateway: String = ""

    @JvmStatic
    var virtualIpAddress: String = ""
}
