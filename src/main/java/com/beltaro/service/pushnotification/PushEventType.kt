/*
 * Maps the event-type strings carried in push payloads to enum constants, where each constant's
 * text is the exact wire value. indexOfEvent scans the entries in declaration order and returns
 * the position of the first constant whose text equals the input, or -1 when none does. That
 * position indexes the event text string array, so the constants must keep the same order as that
 * array. Inserting or reordering one shifts the message shown for every later event.
 */
package com.beltaro.service.pushnotification

enum class PushEventType(val text: String) {
    ReachabilityOnline("reachabilityOnline"),
    ReachabilityOffline("reachabilityOffline"),

    ReachabilityDiscovered("reachabilityDiscovered"),
    ReachabilityReachable("reachabilityReachable"),
    ReachabilityUnreachable("reachabilityUnreachable"),
    HealthCpu("healthCpu"),
    HealthUptime("healthUptime"),

    HealthClients("healthClients"),
    HealthRogue("healthRogue"),
    FirmwareAvailable("firmwareAvailable"),
    EoxAppEol("eoxAppEol"),
    EoxAppEos("eoxAppEos"),
    EoxEol("eoxEol"),
    EoxEos("eoxEos"),
    MaintUnderMaint("maintUnderMaint"),
    MaintContractExp("maintContractExp"),
    MaintUnderWarrMaintContractExp("maintUnderWarrMaintContractExp"),

    MaintWarrExpMaintContractExp("maintWarrExpMaintContractExp"),
    MaintWarrExpNoMaintContract("maintWarrExpNoMaintContract"),
    MaintUnderWarrNoMaintContract("maintUnderWarrNoMaintContract"),

    CredentialSnmpOk("credentialSnmpOk"),
    CredentialSnmpRequired("credentialSnmpRequired"),

    CredentialUserOk("credentialUserOk"),
    CredentialUserPasswordExpired("credentialUserPasswordExpired"),
    CredentialUserRequired("credentialUserRequired"),
    DeviceServiceWebOk("deviceServiceWebOk"),
    DeviceServiceWebDisabled("deviceServiceWebDisabled"),

    DeviceServiceSnmpOk("deviceServiceSnmpOk"),
    DeviceServiceSnmpDisabled("deviceServiceSnmpDisabled"),
    ConfigOutOfSync("configOutOfSync"),
    ConfigInSync("configInSync"),
    ManagementAgentConnected("managementAgentConnected"),

    ManagementAgentDisconnected("managementAgentDisconnected"),
    ManagementAgentDisabled("managementAgentDisabled"),
    ManagementAgentNotSupported("managementAgentNotSupported"),
    ManagementAgentPending("managementAgentPending");
    companion object {
        /**
         * Comparison is exact and case-sensitive: "healthCpu" returns 5, while "HealthCpu" or an
         * empty string returns -1.
         */
        fun indexOfEvent(event: String): Int {
            for ((index, value) in PushEventType.entries.withIndex()) {
                if (value.text == event) {
                    return index
                }
            }
            return -1
        }
    }

}
