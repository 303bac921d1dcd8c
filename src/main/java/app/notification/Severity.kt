/*
 * Severity levels whose rawValue ints, 0 to 3, become the severity field of mapped notifications.
 */
package app.notification

enum class Severity(val rawValue: Int) {
    VERBOSE(0),
    INFO(1),
    WARNING(2),
    ERROR(3)
}
