/*
 * Redactor compiles each regrex with IGNORE_CASE and applies the cases in declaration order to
 * text that is already partly masked, so a later pattern sees asterisks left by earlier ones.
 * Backslashes appear doubled because these are ordinary Kotlin strings.
 */
package app.diagnostics

/**
 * Patterns whose capture groups hold secrets to be masked in log messages.
 */
enum class SecretPattern(val regrex: String) {
    PwdTag("<*?password[\\w]*?>((?:(?!<[\\\\]{0,}[\\/]?[\\w]*?password[\\w]*?[ >]).)*)<[\\\\]*?\\/[\\w]*?password[\\w]*?>"),
    PSK("\"\\w*\\-{0,}psk\\\\{0,}\\\"\\s{0,}:\\s{0,}\\\\{0,}\\\"([^)]*?)\\\\{0,}\\\""),
    PWD("\\\"{0,}\\w*password\\\\{0,}\\\"{0,}\\s{0,}:\\s{0,}\\\\{0,}\\\"([^)]*?)\\\\{0,}\\\""),
    CIPHER("\\\"\\w*\\-{0,}ipher\\\\{0,}\\\"\\s{0,}:\\s{0,}\\\\{0,}\\\"([^)]*?)\\\\{0,}\\\""),
    PwdURLParameter("password=([\\s\\S]{0,})\\&*"),
    KeySecret("(?:\"|')access-key-[id|secret]+(?:\"|')(?:\\:\\s*)(?:\"|')?([\\w\\s-]*)(?:\"|')?")
}
