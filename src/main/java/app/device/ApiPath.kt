/*
 * Names every device API path the app addresses as an enum constant carrying its path string,
 * grouped by prefix into state or status reads, configuration, operations, login and subscription
 * paths. Node.getAccessMethods walks values() and builds one AccessNode per constant, so the set
 * and declaration order of the constants here decide that list.
 */
package app.device

/**
 * accessPath holds the literal string, and the constant name does not determine it, so code that
 * matches or builds requests must use accessPath rather than derive a path from the name.
 */
enum class ApiPath(val accessPath: String) {
    /**
     * State read paths under /state/, including nested topology overlays that are still separate
     * flat constants.
     */
    STATE_SYS("/state/system"),
    STATE_IF("/state/interface"),
    STATE_IF_CONNECTIONS("/state/connection-interface"),
    STATE_IF_POE("/state/poe-interface"),
    STATE_IF_POE_LIST("/state/poe-list"),
    STATE_INVENTORY("/state/inventory"),
    STATE_SUB_TOPOLOGY("/state/sub-topology"),
    STATE_TOPOLOGY_LINK_INFO("/state/topology/link-info"),
    STATE_TOPOLOGY_POE_OVERLAY("/state/topology/poe-overlay"),
    STATE_TOPOLOGY_VLAN_OVERLAY("/state/topology/vlan-overlay"),
    STATE_TOPOLOGY_LINK_UTILIZATION_OVERLAY("/state/topology/link-utilization-overlay"),
    STATE_TOPOLOGY_L2_PATH_TRACE("/state/topology/l2-path-trace"),
    STATE_NETWORK("/state/network"),

    STATE_EVENTS("/state/events"),

    /**
     * This group and several later ones use the /status/ prefix while their constant names still
     * start with STATE_, so prefix and name vary independently.
     */
    STATE_ROGUE_APS("/status/rogueAp"),
    STATE_ROGUE_AP_NEIGHBOURS("/status/rogue-ap-neighbours"),
    STATE_DEVICE_ROGUE("/status/device-rogue-ap"),
    STATE_INTERFERERS("/status/interferers"),
    STATE_CONNECTED_DEVICES("/status/conneced-devices"),

    STATE_DEVICE_INTERFERERS("/status/device-interferer"),
    STATE_TOP_APPLICATION("/status/top-applications"),
    STATE_ALL_APPLICATION("/status/all-applications"),
    STATE_POWER_USAGE("/state/power-usage"),
    STATE_MESH_CONNECTION("/state/mesh-connection"),

    STATE_AP_PERFORMANCE("/status/ap-performance"),
    STATE_AP_WLAN_RADIO("/status/ap-wlan-radio"),

    STATE_CLIENTS("/state/client-list"),
    STATE_CLIENT_DETAIL("/state/client-detail"),
    STATE_CLIENT_TOP_APPS("/state/client-top-apps"),
    STATE_FIRMWARE_VERSION("/state/firmware-version"),
    STATE_MESH_IMAGE_SYNC("/state/mesh-image-sync-status"),

    STATE_PORTS("/state/ports"),
    STATE_SWITCH_STACK_INFO("/state/switch-stack-info"),
    STATE_PORTS_UTILIZATION("/state/portUtilizationList"),
    STATE_LLDP_NEIGHBOURS("/state/lldp-neighbours"),
    STATE_CDP_NEIGHBOURS("/state/cdp-neighbours"),
    /**
     * Configuration paths; nested strings such as /config/system/hostname are separate constants
     * with no parent link to /config/system, so any hierarchy exists only in the text.
     */
    CFG_SYS("/config/system"),
    CFG_SYS_HOSTNAME("/config/system/hostname"),
    CFG_SYS_ALL_ROGUE_DETECTION("/config/system/all-rogue-detection"),
    CFG_SYS_APDETAIL("/config/system/apdetail"),
    CFG_SYS_ORGNAME("/config/system/org-name"),

    CFG_NTP("/config/ntp"),
    CFG_SMART_PORT_PROFILE("/config/smart-port-profile"),
    CFG_SCHEDULE("/config/schedule"),
    CFG_CLOCK("/config/clock"),
    CFG_CLOCK_TIMEZONE("/config/clock/timezone"),
    CFG_CLOCK_DST("/config/clock/dst"),
    CFG_DNS("/config/dns"),
    /**
     * The path here is /config/domainname, outside /config/dns, another case where the name's
     * grouping and the path differ.
     */
    CFG_DNS_DOMAINNAME("/config/domainname"),
    CFG_SMARTPORT("/config/smartport"),
    CFG_TRUNK_VLANS("/config/trunkVlans"),

    CFG_AUTH("/config/authentication"),
    CFG_AUTH_LOCAL("/config/authentication/local"),
    CFG_AUTH_REMOTE("/config/authentication/remote"),
    CFG_AUTH_PWDCOMPLEX("/config/authentication/password-complexity"),

    CFG_VLAN("/config/vlan"),
    CFG_WLAN("/config/wlan"),
    CFG_RADIUS("/config/radius"),
    CFG_MESH("/config/mesh/global"),
    CFG_MAC_FILTER("/config/macfilter"),
    CFG_PORT_VLAN("/config/port/vlan"),
    CFG_IF("/config/interface"),
    CFG_IF_ETHERNET("/config/interface/ethernet"),
    CFG_IF_DESCRIPTION("/config/interface/description"),
    CFG_IF_POE("/config/interface/poe"),
    CFG_IF_EEE("/config/interface/eee"),
    CFG_IF_SHORTREACH("/config/interface/short-reach"),
    CFG_IF_SMARTPORT("/config/interface/smart-port"),
    CFG_IF_VLAN("/config/interface/vlan"),
    CFG_IF_RADIO("/config/interface/radio"),
    CFG_INDIVIDUAL_CREDENTIAL("/config/individual-credential"),
    CFG_GLOBAL_CREDENTIALS("/config/global-credentials"),
    CFG_CREDENTIAL("/config/credential"),
    CFG_SYSLOG("/config/syslog"),
    CFG_PORT_ENABLE("/config/port/enable"),
    CFG_CBD_SETTING("/config/cbd-setting"),
    CFG_ACCESSTOKEN("/config/access-token"),

    CFG_ROGUE_AP("/config/rogueap"),

    /**
     * Operation paths, one per requested action, all under /operation/.
     */
    OP_REBOOT("/operation/reboot"),
    OP_FACTORY_RESET("/operation/factory-reset"),
    OP_BLINK_LED("/operation/blinkLed"),
    OP_APTOOL("/operation/aptool"),
    OP_RESTORE("/operation/restore"),
    OP_BACKUP("/operation/backup"),
    OP_REFRESH_CERTIFICATE("/operation/refresh-certificate"),

    OP_PERSIST("/operation/save-running"),
    OP_UPGRADE("/operation/upgrade"),
    OP_ONLINE_UPGRADE("/operation/online-upgrade"),
    OP_DISCONNECT("/operation/disconnect"),
    OP_RECONNECT("/operation/reconnect"),
    OP_TRY_CREDENTIAL("/operation/try-credential"),
    OP_DELETE_NODE("/operation/delete-node"),
    OP_RECALCULATE_TOPOLOGY("/operation/recalculate-topology"),
    OP_SHOW_TECH("/operation/show-tech"),
    OP_RELAYOUT_TOPOLOGY("/operation/relayout-topology"),
    OP_XLAUNCH("/operation/xlaunch"),
    OP_TOGGLE_POE("/operation/toggle-poe"),

    OP_LOGIN("/operation/login"),
    OP_LOGOUT("/operation/logout"),
    OP_REFRESH_CREDENTIAL_STATE("/operation/refresh-credential-state"),
    OP_UPGRADE_FIRMWARE("/operation/upgrade-firmware"),

    /**
     * Subscription and unsubscription use their own top-level prefixes, /subscription/ and
     * /unsubscription/, each with one constant ending in /all.
     */
    SUB_ALL("/subscription/all"),
    /**
     * These two login paths sit under /switch/ and /ap/ rather than /operation/, so they are
     * distinct from OP_LOGIN.
     */
    SWITCH_LOGIN("/switch/login"),
    AP_LOGIN("/ap/login"),

    STATE_AP_GENERAL("/status/ap-general"),

    UNSUB_ALL("/unsubscription/all"),

    STATE_AP_CREDENTIAL_EXPIRY("/state/ap-credential-expiry"),
    STATE_EASTMAN_PWD_EXPIRY("/state/eastman-pwd-expiry");

    companion object {
    }
}
