package app.notification

import com.beltaro.common.utility.extension.EnumRawValuable

enum class NotificationType(override val rawValue: String): EnumRawValuable<String> {
    DeviceReachability("deviceReachability"),
    CredentialRequired("credentialRequired"), // Credential required
    WebServiceDisabled("webServiceDisabled"), // Web service disabled on device
    NewFirmwareVersionAvailable("newFirmwareVersionAvailable"), // New firmware upgrade available
    DevicesPendingDeployment("devicesPendingDeployment"), // Devices are pending deployment
    RogueAPDetected("rogueAPDetected"), // Rogue AP detected
    ConfigurationMismatch("configurationMismatch"), // Configuration mismatch
    PwdAgingWillExpireSoon("pwdAgingWillExpireSoon"), // Password aging will expire soon
    PwdAgingExpired("pwdAgingExpired"); // Password aging expired
}
